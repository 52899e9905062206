/*
 * Subclasses such as StreamInfoTask and RemoteInfoTask implement doInBackground, and this class
 * delivers that result. The listener is held strongly until delivery.
 */
package com.ixtelix.khadiii.androapp2020;

import android.os.AsyncTask;

/**
 * Fetches a track's metadata in the background and hands it to the listener on the main thread.
 * A null result is delivered as StreamMetadata.empty(); a cancelled task delivers nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {

    public interface Listener {
        void onTrackInfoLoaded(StreamMetadata metadata);
    }

    private final Listener listener;

    public TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        // A task cancelled after its background work has already finished still delivers nothing.
        if (!isCancelled() && listener != null) {
            listener.onTrackInfoLoaded(result != null ? result : StreamMetadata.empty());
        }
    }
}
