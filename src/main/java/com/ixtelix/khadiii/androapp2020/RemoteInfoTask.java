/*
 * Opens the first URL with MediaMetadataRetriever in the background and turns its title tag into a
 * StreamMetadata, which TrackInfoTask.onPostExecute passes to the listener.
 */
package com.ixtelix.khadiii.androapp2020;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title embedded in a remote file, given its URL.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    public RemoteInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return StreamMetadata.empty();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The URL-and-headers overload is used with an empty header map, which opens the
            // source as a remote one.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return fromTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            // Release runs on every path out of the try, including both returns.
            release(retriever);
        }
    }

    static StreamMetadata fromTitle(String title) {
        // A blank title such as "  " yields the shared empty instance, so callers testing with ==
        // see that nothing was found.
        if (title == null || title.trim().length() == 0) {
            return StreamMetadata.empty();
        }
        StreamMetadata metadata = new StreamMetadata();
        metadata.songTitle = title.trim();
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        // release() declares IOException from API 29 on.
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}
