package com.dalvitix.dev16.greekaudiobible;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset through MediaMetadataRetriever. */
final class AssetInfoTask extends TrackInfoTask<TrackMetadata> {

    private final MetadataListener listener;

    AssetInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(Object... files) {
        AssetFileDescriptor file = (AssetFileDescriptor) files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackMetadata(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                file.close();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
