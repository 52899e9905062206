/*
 * Runs as a TrackInfoTask over one AssetFileDescriptor: it reads the embedded title with
 * MediaMetadataRetriever and turns it into StreamMetadata through RemoteInfoTask.fromTitle.
 */
package com.ixtelix.khadiii.androapp2020;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title embedded in a bundled asset. The descriptor is closed when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors) {
        // With no usable descriptor it returns empty metadata without creating a retriever.
        if (descriptors == null || descriptors.length == 0 || descriptors[0] == null) {
            return StreamMetadata.empty();
        }
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return RemoteInfoTask.fromTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            RemoteInfoTask.release(retriever);
            try {
                descriptor.close();
            } catch (Exception ignored) {
            }
        }
    }
}
