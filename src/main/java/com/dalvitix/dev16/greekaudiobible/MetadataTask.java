package com.dalvitix.dev16.greekaudiobible;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page (7.html on the stream's host and port) into a
 * ShoutcastInfo. On failure the listener gets onError(stream url, code) and then onLoaded(null).
 */
final class MetadataTask extends TrackInfoTask<ShoutcastInfo> {

    /** The server cannot be reached or the page not read. */
    static final int ERROR_CONNECTION = -1;
    /** The server answered with an HTTP error. */
    static final int ERROR_HTTP = -2;
    /** The page holds no status. */
    static final int ERROR_INVALID_PAGE = -3;

    interface LoadListener {

        void onLoaded(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private final LoadListener listener;
    private String url;
    /**
     * This stays 0 unless doInBackground records an error, and it is never reset.
     */
    private int errorCode;

    MetadataTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(Object... urls) {
        url = (String) urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // The stream URL's protocol, host and port are kept, and path and query become
            // /7.html. A port of -1 (none given) uses the protocol's default.
            connection = connect(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString());
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP;
                return null;
            }
            ShoutcastInfo info = ShoutcastInfo.parse(read(connection.getInputStream()));
            // A null from parse marks the page invalid, and null still goes on to onLoaded.
            if (info == null) {
                errorCode = ERROR_INVALID_PAGE;
            }
            return info;
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // onError comes before onLoaded, so a listener sees the code before the null result.
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onLoaded(info);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop reads to the end of the stream and decodes the page once, so UTF-8 characters
        // split across reads stay whole.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
