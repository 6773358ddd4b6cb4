/*
 * Background task that reads the embedded tags of an asset opened as an AssetFileDescriptor. It
 * hands a MediaMetadataRetriever to the inherited readTags and always releases the retriever and
 * closes the descriptor, whatever the outcome.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's own tags and bitrate; null when it has none or can't be read. The descriptor
 * is closed afterwards.
 */
public class AssetLoadTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetLoadTask(TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor usually points into the
            // app's package file and not at a file of its own. Only files[0] is read.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
