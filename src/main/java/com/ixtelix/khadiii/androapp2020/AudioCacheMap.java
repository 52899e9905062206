/*
 * Holds cache records keyed by remote URI, which callers can also look up by local file name. It
 * also builds numbered, collision-free file paths under external storage. Maps are combined only
 * through copies: mergeFrom copies the other map's items under its lock, then merges them under
 * this map's lock. readFrom parses a whole stream before merging. writeTo snapshots the items, and
 * save writes that snapshot through a temporary file under one process-wide lock. AudioCacheLoader
 * and AudioCacheSaver call load and save on their worker threads.
 */
package com.ixtelix.khadiii.androapp2020;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records, one CacheItem per remote URI, each also found by its local file name.
 * Every method is synchronized, so a loader or saver thread may use the map the screen uses.
 * <p>
 * File format (readFrom / writeTo): int version (1), int count, then per item: UTF remoteUri,
 * UTF fileName, boolean downloaded, UTF state name, int progress.
 */
public class AudioCacheMap {
    /**
     * A shared instance with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FILE_VERSION = 1;
    /**
     * Relative to the external storage directory; getDirectory() joins the two.
     */
    private static final String DIRECTORY =
            "Android/data/com.ixtelix.khadiii.androapp2020/files/AudioCache";
    /** Writers of cache files take turns, so two never share the temporary file. */
    private static final Object FILE_LOCK = new Object();

    public interface DeleteResultListener {
        void onDeleteResult(String remoteUri, String cachePath, boolean isSuccess);
    }

    /**
     * Read outside the map's lock, so volatile makes a newly set listener visible to other
     * threads.
     */
    public volatile AudioCacheController.CacheStatusListener statusListener;
    public volatile DeleteResultListener deleteListener;

    /**
     * Keyed by remote URI. Insertion order is kept, so writeTo writes items in the order they were
     * added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The item for a remote URI or a local file name, or null. */
    private CacheItem find(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        // Falls back to a linear scan of file names, so lookup by file name costs time
        // proportional to the number of items.
        if (item == null) {
            for (CacheItem candidate : items.values()) {
                if (key.equals(candidate.fileName)) {
                    return candidate;
                }
            }
        }
        return item;
    }

    private CacheItem findOrCreate(String key) {
        CacheItem item = find(key);
        // An unknown key becomes the remote URI of a new item, even when the caller meant a file
        // name. Null or empty keys create nothing.
        if (item == null && key != null && key.length() > 0) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /** A copy of the item, or an empty item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = find(key);
        // A copy is returned so callers cannot change the record outside the lock.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return find(key) != null;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = find(key);
        // Cached means marked downloaded with a non-empty file name. Whether the file exists is
        // not checked.
        return item != null && item.downloaded && item.fileName != null
                && item.fileName.length() > 0;
    }

    public synchronized CacheItem.State getState(String key) {
        CacheItem item = find(key);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    /** The full path of the item's local file, or "" when it has none. */
    public synchronized String getCachePath(String key) {
        CacheItem item = find(key);
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return getDirectory() + "/" + item.fileName;
    }

    /** Sets the state, creating the item when absent, and tells statusListener of a change. */
    public void setStatus(String key, CacheItem.State state) {
        String remoteUri;
        synchronized (this) {
            CacheItem item = findOrCreate(key);
            // An unchanged state or a null state gives no callback.
            if (item == null || state == null || item.state == state) {
                return;
            }
            item.state = state;
            // The listener always receives the remote URI, even when the caller passed a file
            // name.
            remoteUri = item.remoteUri;
        }
        // The listener is called after the lock is released, so a slow listener does not block
        // other threads using the map.
        AudioCacheController.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(remoteUri, state);
        }
    }

    public synchronized void setPinned(String key, boolean pinned) {
        CacheItem item = findOrCreate(key);
        if (item != null) {
            item.downloaded = pinned;
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = findOrCreate(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    /** Keeps the file name part of the path as the item's local file. */
    public synchronized void setPath(String key, String path) {
        CacheItem item = findOrCreate(key);
        if (item != null) {
            // For example, "/x/AudioCache/song.mp3" keeps "song.mp3". A null path clears the name
            // to "".
            item.fileName = path != null ? new File(path).getName() : "";
        }
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * A new path in the cache directory named after the URI's last segment, numbered when a file
     * or another item already has that name.
     */
    public synchronized String generatePath(String uri) {
        String name = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        // Names that are empty or made only of dots fall back to "audio".
        if (name.replace(".", "").length() == 0) {
            name = "audio";
        }
        String base = name;
        String extension = "";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name such as ".mp3" whole as its base. Only a later dot
        // splits off the extension.
        if (dot > 0) {
            base = name.substring(0, dot);
            extension = name.substring(dot);
        }
        String directory = getDirectory();
        String candidate = name;
        // Tries "a_b.mp3", then "a_b-1.mp3", "a_b-2.mp3", and so on, until neither a file nor
        // another item uses the name.
        for (int i = 1; isNameTaken(directory, candidate, uri); i++) {
            candidate = base + "-" + i + extension;
        }
        return directory + "/" + candidate;
    }

    private boolean isNameTaken(String directory, String name, String uri) {
        if (new File(directory, name).exists()) {
            return true;
        }
        for (CacheItem item : items.values()) {
            // A name held by an item with this same URI is not counted as taken, though an
            // existing file with that name still is.
            if (name.equals(item.fileName) && !item.remoteUri.equals(uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the other map's items that are not here. For an item in both, the downloaded flag,
     * state and file come from the other only when it is downloaded and this one is not.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Merging a map into itself is skipped. The other map is copied under its own lock first,
        // so only one map's lock is ever held at a time.
        if (other != null && other != this) {
            merge(other.copyItems());
        }
    }

    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> copies = new ArrayList<>(items.size());
        for (CacheItem item : items.values()) {
            copies.add(new CacheItem(item));
        }
        return copies;
    }

    private synchronized void merge(List<CacheItem> others) {
        for (CacheItem other : others) {
            // Matched by remote URI only, not by file name. Progress is never taken from the other
            // item.
            CacheItem item = items.get(other.remoteUri);
            if (item == null) {
                // Stored as a copy, so the map never shares a record with the list passed in.
                items.put(other.remoteUri, new CacheItem(other));
            } else if (other.downloaded && !item.downloaded) {
                item.downloaded = true;
                item.state = other.state;
                item.fileName = other.fileName;
            }
        }
    }

    /** Reads items written by writeTo and merges them in like mergeFrom. */
    public void readFrom(DataInputStream in) throws IOException {
        int version = in.readInt();
        // Any other version fails the read, leaving the map unchanged.
        if (version != FILE_VERSION) {
            throw new IOException("Unknown audio cache file version " + version);
        }
        int count = in.readInt();
        // A negative count is rejected. A stream that ends mid-item throws EOFException from the
        // reads.
        if (count < 0) {
            throw new IOException("Bad audio cache item count " + count);
        }
        List<CacheItem> read = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(in.readUTF());
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            String state = in.readUTF();
            try {
                item.state = CacheItem.State.valueOf(state);
            } catch (IllegalArgumentException e) {
                // An unknown state name becomes NONE instead of failing the whole file.
                item.state = CacheItem.State.NONE;
            }
            item.progress = in.readInt();
            // Items with an empty URI are read to keep the stream in step, then dropped.
            if (item.remoteUri.length() > 0) {
                read.add(item);
            }
        }
        // Merged only after the whole stream is read, so a failed read adds nothing.
        merge(read);
    }

    public void writeTo(DataOutputStream out) throws IOException {
        // Snapshot taken under the lock. The writing happens without it, so slow I/O does not
        // block other threads using the map.
        List<CacheItem> copies = copyItems();
        out.writeInt(FILE_VERSION);
        out.writeInt(copies.size());
        for (CacheItem item : copies) {
            out.writeUTF(item.remoteUri);
            // A null file name is written as "", so after a round trip it reads back as "" rather
            // than null.
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeBoolean(item.downloaded);
            out.writeUTF((item.state != null ? item.state : CacheItem.State.NONE).name());
            out.writeInt(item.progress);
        }
    }

    /** A new map read from the app's private file; FileNotFoundException when it is absent. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // openFileInput throws FileNotFoundException when the file is absent, which
        // AudioCacheLoader reports separately.
        DataInputStream in = new DataInputStream(
                new BufferedInputStream(context.openFileInput(filename)));
        try {
            map.readFrom(in);
        } finally {
            in.close();
        }
        return map;
    }

    /** Writes the map to the app's private file through a temporary file. */
    void save(Context context, String filename) throws IOException {
        // For example, "cache" is written first to "cache.tmp".
        String tempName = filename + ".tmp";
        // The lock is static, so saves from all maps take turns on their temporary files.
        synchronized (FILE_LOCK) {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(tempName, Context.MODE_PRIVATE)));
            try {
                writeTo(out);
                out.flush();
            } finally {
                out.close();
            }
            // The named file is replaced only after a complete write, so a failed write leaves the
            // old file in place. A failed rename removes the temporary file and throws.
            if (!context.getFileStreamPath(tempName)
                    .renameTo(context.getFileStreamPath(filename))) {
                context.deleteFile(tempName);
                throw new IOException("Unable to replace " + filename);
            }
        }
    }
}
