/*
 * Holds the cache state of one remote track: its uri, local file name, pinned flag, state and
 * saved playback position; the copy constructor gives a separate record with the same values.
 */
package com.ixtelix.khadiii.androapp2020;

/**
 * The cache record of one remote track: where its download lives and what it is doing.
 */
public class CacheItem {
    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING,
        PAUSED, STOPPED
    }

    public String remoteUri = "";
    /** Name of the local file inside the cache directory, "" when there is none. */
    public String fileName = "";
    /** Whether the download is kept (what the cache service calls "pinned"). */
    public boolean downloaded;
    public State state = State.NONE;
    /** Stored playback position in milliseconds, 0 = start. */
    public int progress;

    public CacheItem() {
    }

    CacheItem(String remoteUri) {
        // A null uri is stored as "", so remoteUri is never null when this constructor is used.
        this.remoteUri = remoteUri != null ? remoteUri : "";
    }

    /**
     * Every field is either a primitive, an enum or an immutable String, so changing the copy
     * never changes the original.
     */
    CacheItem(CacheItem other) {
        remoteUri = other.remoteUri;
        fileName = other.fileName;
        downloaded = other.downloaded;
        state = other.state;
        progress = other.progress;
    }

    public static CacheItem empty() {
        return new CacheItem();
    }
}
