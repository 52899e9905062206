/*
 * A plain holder whose public fields are filled by StreamInfoTask.parse or
 * RemoteInfoTask.fromTitle. Unset counts stay 0.
 */
package com.ixtelix.khadiii.androapp2020;

/**
 * What a track info query found: a SHOUTcast server's statistics and song title, or the title
 * embedded in a file. empty() is one shared instance that callers compare with ==.
 */
public class StreamMetadata {

    /**
     * Every empty() call returns this object, so callers must leave its fields unchanged.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int status;
    public int currentListeners;
    public int listenerLimit;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String songTitle = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        // songTitle is public and may be set to null. In that case this returns "".
        return songTitle != null ? songTitle : "";
    }
}
