package com.dalvitix.dev16.greekaudiobible;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the track-info tasks (AssetInfoTask, FileInfoLoader, MetadataTask). A screen keeps the
 * running one in a field of this type and cancels it when the waiting dialog is dismissed. Its
 * parameter is Object, so that a task run through a field of this type gets its argument as given.
 */
abstract class TrackInfoTask<Result> extends AsyncTask<Object, Void, Result> {

    /**
     * Both the connect and each read give up after 10 s, so a silent server ends the task with an
     * IOException instead of blocking it.
     */
    private static final int TIMEOUT_MS = 10000;

    /** Opens a GET request on url; the caller reads the reply and disconnects. */
    static HttpURLConnection connect(String url) throws IOException {
        // openConnection does not connect; the request goes out when the caller first reads the
        // reply.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Shoutcast servers send their pages, not the stream, only to a browser's user agent.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        return connection;
    }
}
