/*
 * Holds a playlist's tracks, modes and cursor, and moves the cursor through them in sequence or in
 * shuffled order. PlaylistExpander turns the screen's track arrays into a Playlist, reading
 * bundled or remote M3U files for PLAYLIST entries, and PlaylistFile saves and restores one as
 * JSON. The static appContext links them: constructing an expander or a Playlist from a file
 * stores the application context that readM3u needs to open assets, so one of those must happen
 * before build() meets a bundled M3U. The expander and the file each keep a volatile state that
 * another thread can move to CANCELLED, and their long loops check it between steps.
 */
package com.ixtelix.khadiii.androapp2020;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen's playlist with its play modes and a cursor (the current index, -1 for
 * none). Built by PlaylistExpander, saved and loaded as JSON by PlaylistFile.
 *
 * Navigation: next() and previous() walk the items in order (SEQUENTIAL) or their positions in
 * shuffleOrder (SHUFFLE). ONE_TRACK returns the current track again on an AUTOMATIC next only;
 * otherwise it moves like OFF. ALL_TRACKS wraps past the end and the start. OFF: next past the
 * last returns null and leaves the index; previous at the first position stays there. From no
 * current index both start at the first position.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /**
     * Its only value; navigation here never reads it, but the builder copies it and PlaylistFile
     * saves and restores it.
     */
    public enum LoadMode {AUTOMATIC}

    /**
     * Matters only to ONE_TRACK in next(): AUTOMATIC repeats the current track, while MANUAL moves
     * on.
     */
    public enum Trigger {MANUAL, AUTOMATIC}

    // Application context for bundled M3U files, set by PlaylistExpander(Context) and
    // Playlist(PlaylistFile, Context) and read by PlaylistExpander.build().
    private static volatile Context appContext;

    public String id;
    public String title;
    public String folder;
    public String files;
    public String description;
    public String types;
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Copied from the expander at build time and saved with the playlist; navigation does not read
     * it.
     */
    public PlaylistExpander.ExpandState expandState = PlaylistExpander.ExpandState.PENDING;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Item indices in play order, used only in SHUFFLE; null until shuffle() runs, and redrawn by
     * checkShuffleOrder when its size no longer matches the items.
     */
    public ArrayList<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * -1 or a valid index when set through setCurrentIndex or navigation; the copy constructor and
     * fromJson assign it directly without that check, and getCurrentItem returns null for any
     * index outside the items.
     */
    private int currentIndex = -1;

    public Playlist() {
    }

    /**
     * A null file, or a file with no playlist, leaves every field at its default, but the context
     * is still stored for asset reads.
     */
    public Playlist(PlaylistFile file, Context context) {
        setAppContext(context);
        Playlist p = (file != null) ? file.playlist : null;
        if (p != null) {
            id = p.id;
            title = p.title;
            folder = p.folder;
            files = p.files;
            description = p.description;
            types = p.types;
            ownerClassName = p.ownerClassName;
            shuffleMode = p.shuffleMode;
            loadMode = p.loadMode;
            repeatMode = p.repeatMode;
            expandState = p.expandState;
            // The lists are copied so shuffling or editing this playlist's lists leaves the
            // source's untouched; the AudioItem objects themselves are shared.
            items = (p.items == null) ? new ArrayList<AudioItem>() : new ArrayList<>(p.items);
            shuffleOrder = (p.shuffleOrder == null) ? null : new ArrayList<>(p.shuffleOrder);
            playerState = p.playerState;
            currentIndex = p.currentIndex;
        }
    }

    /**
     * Stores the application context when there is one, so the static field does not hold a
     * shorter-lived context; a null context leaves the stored one in place.
     */
    private static void setAppContext(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = (app != null) ? app : context;
        }
    }

    /**
     * True when the screen's track types hold a PLAYLIST entry, which build() expands.
     */
    public static boolean isExpandable(Context context) {
        try {
            // Only an entry naming PLAYLIST counts; an unknown name goes to the uri guess, which
            // only ever yields REMOTE or ASSET.
            for (String type : context.getResources().getStringArray(R.array.Audio609922_track_types)) {
                if (parseType(type, "") == AudioItem.Type.PLAYLIST) {
                    return true;
                }
            }
        } catch (Resources.NotFoundException e) {
            // no track types: nothing to expand
        }
        return false;
    }

    /**
     * Hook before comparing playlists; items are always held in memory, so nothing to load.
     */
    public static void ensureLoaded() {
    }

    /**
     * Same playlist (id and owner), whatever its items.
     */
    public boolean isSameAs(Playlist other) {
        return (other != null)
                && EqualsUtil.equal(id, other.id)
                && EqualsUtil.equal(ownerClassName, other.ownerClassName);
    }

    public int size() {
        return (items == null) ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Takes a valid index or -1; any other value is ignored.
     */
    public void setCurrentIndex(int index) {
        // Example with three items: 2 and -1 are stored, while 3 and -2 leave the index as it was.
        if ((index == -1) || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Draws a new random order of all indices; the current track, if any, comes first.
     */
    public void shuffle() {
        // Example: four items with current index 2 and a draw of [3, 0, 2, 1] give [2, 3, 0, 1];
        // with no current index the draw is kept as it is.
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Boxed so remove deletes the value currentIndex rather than the element at that
            // position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Moves to and returns the next track, or returns null (index unchanged) when navigation ends.
     */
    public AudioItem next(Trigger trigger) {
        int count = size();
        if (count == 0) {
            return null;
        }
        if ((repeatMode == RepeatMode.ONE_TRACK) && (trigger == Trigger.AUTOMATIC)
                && isValidIndex(currentIndex)) {
            // The index stays the same; a MANUAL next, or no current track, falls through to
            // normal movement.
            return getCurrentItem();
        }
        // Example in SHUFFLE with order [2, 3, 0, 1] and current index 3: its position 1 plus one
        // gives position 2, and indexAt(2) makes index 0 current.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (position >= count) {
            // At the last position with OFF or ONE_TRACK, null is returned before currentIndex is
            // touched.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return null;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return getCurrentItem();
    }

    /**
     * Moves to and returns the previous track; at the first position it stays there unless
     * ALL_TRACKS wraps to the last. Null only for an empty playlist.
     */
    public AudioItem previous() {
        int count = size();
        if (count == 0) {
            return null;
        }
        // With no current track the first position is taken; otherwise one step back, so position
        // 0 becomes -1 and is mapped below.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0) {
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? count - 1 : 0;
        }
        currentIndex = indexAt(position);
        return getCurrentItem();
    }

    // Position of an item index in the play order.
    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        checkShuffleOrder();
        // A current index missing from the order gives -1, so next() then starts at position 0.
        return shuffleOrder.indexOf(index);
    }

    // Item index at a position of the play order.
    private int indexAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        checkShuffleOrder();
        return shuffleOrder.get(position);
    }

    // A missing order, or one that no longer fits the items, is drawn again.
    private void checkShuffleOrder() {
        // Only the size is compared; an order of the right length is used as it stands.
        if ((shuffleOrder == null) || (shuffleOrder.size() != size())) {
            shuffle();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist p = (Playlist) o;
        return EqualsUtil.equal(id, p.id) && EqualsUtil.equal(title, p.title)
                && EqualsUtil.equal(folder, p.folder) && EqualsUtil.equal(files, p.files)
                && EqualsUtil.equal(description, p.description) && EqualsUtil.equal(types, p.types)
                && EqualsUtil.equal(ownerClassName, p.ownerClassName)
                && (shuffleMode == p.shuffleMode) && (loadMode == p.loadMode)
                && (repeatMode == p.repeatMode) && (expandState == p.expandState)
                && EqualsUtil.equal(items, p.items) && EqualsUtil.equal(shuffleOrder, p.shuffleOrder)
                && (playerState == p.playerState) && (currentIndex == p.currentIndex);
    }

    @Override
    public int hashCode() {
        // Built from id and ownerClassName only; equal playlists share both, so the hash agrees
        // with equals, which compares every field.
        return 31 * ((id == null) ? 0 : id.hashCode())
                + ((ownerClassName == null) ? 0 : ownerClassName.hashCode());
    }

    // A track type name ("ASSET", "REMOTE", "STREAM", "PLAYLIST", any case); an unknown or empty
    // name is guessed from the uri: http(s) is REMOTE, anything else ASSET.
    static AudioItem.Type parseType(String name, String uri) {
        if (name != null) {
            try {
                // Trimming and upper-casing accept " playlist " as PLAYLIST; an empty or unknown
                // name makes valueOf throw and falls through to the guess.
                return AudioItem.Type.valueOf(name.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                // guessed below
            }
        }
        return isHttp(uri) ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET;
    }

    static boolean isHttp(String uri) {
        String u = AudioItem.normalizeUri(uri).toLowerCase(Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /**
     * Builds a playlist from the track arrays: setTracks at once, addTracks expanded by build().
     */
    public static class PlaylistExpander {

        public enum ExpandState {LOCAL, PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Split by build() into folder (the text before the last '/') and id (the text after it).
         */
        public String playlistName;
        /**
         * Copied into the built Playlist; LOCAL after setTracks, DONE once build() has expanded
         * queued tracks.
         */
        public ExpandState expandState = ExpandState.PENDING;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String title;
        public String sourcePlaylistFiles;
        public String sourcePlaylistDescription;
        public String sourcePlaylistTypes;
        /**
         * Tracks the build run itself and, unlike expandState, is what cancel() checks and sets;
         * volatile so other threads see it.
         */
        public volatile ExpandState state = ExpandState.PENDING;

        private String id;
        private String folder;
        /**
         * Tracks from setTracks; they come first in the built playlist.
         */
        private final ArrayList<AudioItem> items = new ArrayList<>();
        /**
         * Tracks from addTracks, expanded in build() after items.
         */
        private final ArrayList<AudioItem> pending = new ArrayList<>();
        private volatile boolean cancelled;
        /**
         * Connection of the M3U download in progress, published so cancel() on another thread can
         * disconnect it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            setAppContext(context);
        }

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /**
         * Builds the items at once, without expansion.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces only the set tracks; tracks queued by addTracks stay queued.
            items.clear();
            items.addAll(toItems(files, titles, descriptions, types));
            expandState = ExpandState.LOCAL;
        }

        /**
         * Queues tracks for build(), which replaces each PLAYLIST entry by the tracks it lists.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Calls accumulate, so several groups can be queued before one build().
            pending.addAll(toItems(files, titles, descriptions, types));
            return this;
        }

        public void cancel() {
            // Has no effect once a build has ended DONE, FAILED or CANCELLED. Disconnecting makes
            // a blocked read in readM3u throw, which build() then treats as a cancel rather than a
            // failure.
            if ((state == ExpandState.PENDING) || (state == ExpandState.RUNNING)) {
                cancelled = true;
                state = ExpandState.CANCELLED;
                HttpURLConnection c = connection;
                if (c != null) {
                    c.disconnect();
                }
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Null when cancelled or when a playlist entry cannot be read (state CANCELLED or FAILED).
         */
        public Playlist build() {
            // Example: "music/pop/list.m3u" gives folder "music/pop" and id "list.m3u"; a name
            // without '/' gives folder "" and the whole name as id. This runs before the cancel
            // check, so even a cancelled build updates them.
            if (playlistName != null) {
                int slash = playlistName.lastIndexOf('/');
                folder = (slash < 0) ? "" : playlistName.substring(0, slash);
                id = playlistName.substring(slash + 1);
            }
            if (cancelled) {
                return null;
            }
            state = ExpandState.RUNNING;
            // Set tracks come first, then queued tracks in order, each PLAYLIST entry replaced in
            // place by the tracks it lists.
            ArrayList<AudioItem> all = new ArrayList<>(items);
            try {
                for (AudioItem item : pending) {
                    if (cancelled) {
                        break;
                    }
                    if (item.type == AudioItem.Type.PLAYLIST) {
                        all.addAll(readM3u(item));
                    } else {
                        all.add(item);
                    }
                }
            } catch (IOException e) {
                // An IOException after cancel() is treated as part of the cancel, so state keeps
                // CANCELLED; only other cases mark FAILED. Runtime exceptions are not caught here.
                if (!cancelled) {
                    e.printStackTrace();
                    state = ExpandState.FAILED;
                }
                return null;
            }
            if (cancelled) {
                state = ExpandState.CANCELLED;
                return null;
            }
            // With nothing queued, expandState keeps LOCAL from setTracks or its PENDING default.
            if (!pending.isEmpty()) {
                expandState = ExpandState.DONE;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = folder;
            playlist.title = title;
            playlist.files = sourcePlaylistFiles;
            playlist.description = sourcePlaylistDescription;
            playlist.types = sourcePlaylistTypes;
            playlist.ownerClassName = activityClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expandState = expandState;
            playlist.items = all;
            // No current index is set on the new playlist, so this draws a wholly random order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = ExpandState.DONE;
            return playlist;
        }

        private static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            ArrayList<AudioItem> list = new ArrayList<>();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    String file = files[i];
                    // Each file's own path lets parseType guess a missing or unknown type.
                    list.add(new AudioItem(file, at(titles, i), at(descriptions, i), parseType(at(types, i), file)));
                }
            }
            return list;
        }

        private static String at(String[] array, int i) {
            // Missing arrays, short arrays and null entries all read as "", so only files decides
            // how many tracks there are.
            return ((array != null) && (i < array.length) && (array[i] != null)) ? array[i] : "";
        }

        /**
         * The tracks an M3U entry lists. Its tracks take the entry's description; #EXTINF gives a
         * title, else the file name is used. In a bundled M3U a relative path is an ASSET relative
         * to the M3U's own directory; in a remote one it is resolved against the M3U's URL. An
         * http(s) path is REMOTE, any other "scheme://" path a STREAM.
         */
        private List<AudioItem> readM3u(AudioItem entry) throws IOException {
            String uri = AudioItem.normalizeUri(entry.uri);
            boolean remote = isHttp(uri);
            String dir = "";
            InputStream in;
            HttpURLConnection c = null;
            if (remote) {
                c = (HttpURLConnection) new URL(uri).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                // Published before the blocking status read so cancel() can abort it.
                connection = c;
                int code = c.getResponseCode();
                // Anything but 200, other 2xx codes and redirects included, fails the whole build.
                if (code != HttpURLConnection.HTTP_OK) {
                    c.disconnect();
                    connection = null;
                    throw new IOException("HTTP " + code + " for " + uri);
                }
                in = c.getInputStream();
            } else {
                if (appContext == null) {
                    throw new IOException("No context to open asset " + uri);
                }
                // dir keeps the trailing slash: "lists/pop.m3u" gives "lists/", and "pop.m3u"
                // gives "".
                int slash = uri.lastIndexOf('/');
                dir = (slash < 0) ? "" : uri.substring(0, slash + 1);
                // With folder "music", entry "lists/pop.m3u" opens asset "music/lists/pop.m3u";
                // the folder is not added to the track paths built from dir.
                String assetPath = ((folder == null) || "".equals(folder)) ? uri : folder + "/" + uri;
                in = appContext.getAssets().open(assetPath);
            }
            ArrayList<AudioItem> tracks = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String extTitle = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    // Checked per line, so a cancel returns the tracks read so far; build() then
                    // sees the flag and discards them.
                    if (cancelled) {
                        break;
                    }
                    // Strips a byte-order mark, which would otherwise stick to the first line.
                    line = line.replace("\uFEFF", "").trim();
                    if (line.length() == 0) {
                        continue;
                    }
                    if (line.startsWith("#")) {
                        // Example: "#EXTINF:215,Artist - Song" gives the title "Artist - Song"; an
                        // #EXTINF line without a comma clears any title, and other comment lines
                        // are skipped.
                        if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            extTitle = (comma < 0) ? null : line.substring(comma + 1).trim();
                        }
                        continue;
                    }
                    String path;
                    AudioItem.Type type;
                    if (isHttp(line)) {
                        path = line;
                        type = AudioItem.Type.REMOTE;
                    } else if (line.contains("://")) {
                        path = line;
                        type = AudioItem.Type.STREAM;
                    } else if (remote) {
                        path = new URL(new URL(uri), line).toString();
                        type = AudioItem.Type.REMOTE;
                    } else {
                        path = dir + (line.startsWith("/") ? line.substring(1) : line);
                        type = AudioItem.Type.ASSET;
                    }
                    String trackTitle = extTitle;
                    if ((trackTitle == null) || (trackTitle.length() == 0)) {
                        // Falls back to the text after the last '/', for example "y.mp3".
                        trackTitle = path.substring(path.lastIndexOf('/') + 1);
                    }
                    tracks.add(new AudioItem(path, trackTitle, entry.description, type));
                    // An #EXTINF title applies only to the next path line.
                    extTitle = null;
                }
            } finally {
                // Closing the reader also closes the asset or HTTP stream, whether reading ends
                // normally, by cancel or by an error.
                reader.close();
                if (c != null) {
                    c.disconnect();
                    connection = null;
                }
            }
            return tracks;
        }
    }

    /**
     * A playlist saved as UTF-8 JSON in the app's private files.
     */
    public static class PlaylistFile {

        public enum FileState {READING, WRITING, DONE, FAILED, CANCELLED}

        /**
         * load() stops when another thread sets it to CANCELLED, and never overwrites that value.
         */
        public volatile FileState state;
        /**
         * Epoch milliseconds of the last write, restored by load().
         */
        public long timestamp;

        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * FileNotFoundException when the file is absent, another IOException on bad content.
         */
        public void load(Context context, String name) throws IOException {
            // The whole file is read into memory first and parsed only if the read was not
            // cancelled.
            state = FileState.READING;
            try {
                InputStream in = context.openFileInput(name);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while (((n = in.read(buffer)) != -1) && !isCancelled()) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // Returns without parsing or changing playlist, leaving state CANCELLED.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
                // A missing timestamp throws JSONException, so the file is reported as bad.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (IOException e) {
                failUnlessCancelled();
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                failUnlessCancelled();
                throw new IOException("Bad playlist file " + name + ": " + e.getMessage());
            }
            if (!isCancelled()) {
                state = FileState.DONE;
            }
        }

        private void failUnlessCancelled() {
            if (!isCancelled()) {
                state = FileState.FAILED;
            }
        }

        /**
         * Writes the playlist with a fresh timestamp.
         */
        public void write(DataOutputStream out) throws IOException {
            // The timestamp changes before serializing, so it is updated even when writing fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                // The stream is neither flushed nor closed here; that is left to the caller.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e.getMessage());
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // A null playlist writes an object holding only the timestamp, which loads back as a
            // default playlist with no items.
            if (p == null) {
                return json;
            }
            // org.json drops a key put with a null value, and string() reads a missing key back as
            // null.
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("folder", p.folder);
            json.put("files", p.files);
            json.put("description", p.description);
            json.put("types", p.types);
            json.put("ownerClassName", p.ownerClassName);
            json.put("shuffleMode", name(p.shuffleMode));
            json.put("loadMode", name(p.loadMode));
            json.put("repeatMode", name(p.repeatMode));
            json.put("expandState", name(p.expandState));
            json.put("playerState", name(p.playerState));
            json.put("currentIndex", p.currentIndex);
            if (p.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }
            JSONArray items = new JSONArray();
            if (p.items != null) {
                for (AudioItem item : p.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("type", name(item.type));
                    items.put(o);
                }
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = string(json, "id");
            p.title = string(json, "title");
            p.folder = string(json, "folder");
            p.files = string(json, "files");
            p.description = string(json, "description");
            p.types = string(json, "types");
            p.ownerClassName = string(json, "ownerClassName");
            String s;
            if ((s = string(json, "shuffleMode")) != null) p.shuffleMode = ShuffleMode.valueOf(s);
            if ((s = string(json, "loadMode")) != null) p.loadMode = LoadMode.valueOf(s);
            if ((s = string(json, "repeatMode")) != null) p.repeatMode = RepeatMode.valueOf(s);
            if ((s = string(json, "expandState")) != null) p.expandState = PlaylistExpander.ExpandState.valueOf(s);
            if ((s = string(json, "playerState")) != null) p.playerState = AudioService.State.valueOf(s);
            JSONArray items = json.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"),
                            string(o, "description"), null);
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.year = string(o, "year");
                    String type = string(o, "type");
                    // An unknown type name throws IllegalArgumentException, which load() reports
                    // as a bad file.
                    item.type = (type == null) ? null : AudioItem.Type.valueOf(type);
                    p.items.add(item);
                }
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            // An absent index reads as -1; the value is not checked against the items.
            p.currentIndex = json.optInt("currentIndex", -1);
            return p;
        }

        private static String name(Enum<?> e) {
            return (e == null) ? null : e.name();
        }

        // A missing key or JSON null reads as null.
        private static String string(JSONObject json, String key) {
            // isNull is true both for a missing key and for JSON null; any other value, a number
            // too, comes back as its text.
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
