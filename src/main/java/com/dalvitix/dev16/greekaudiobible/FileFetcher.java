package com.dalvitix.dev16.greekaudiobible;

import java.io.FileOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Copies what a URI names into a file, reporting progress to a listener that can stop it.
 */
public final class FileFetcher
{
    public interface ProgressListener
    {
        /** Size of each read; asked once the total size is known. */
        int getBufferSize();

        /** The size the server announced, or -1 when it gave none. */
        void setTotalBytes(long bytes);

        /** Called after each read with the bytes written so far; returns true to stop. */
        boolean onProgress(long progressBytes);
    }

    private FileFetcher()
    {
    }

    /**
     * Throws IOException on a failed response, a MIME type in unsupportedMimeTypes, or a read or
     * write error; the file is then left as it was (a partly written file is deleted). A fetch
     * stopped by the listener returns normally after deleting the partly written file.
     */
    public static void fetch(String fromUri, File file, String acceptHeader, Collection<String> unsupportedMimeTypes, ProgressListener listener) throws IOException
    {
        // openConnection does not connect yet, so the Accept header set below is sent with the
        // request that getResponseCode or getContentType makes.
        URLConnection connection = new URL(fromUri).openConnection();
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        try
        {
            if (connection instanceof HttpURLConnection)
            {
                int code = ((HttpURLConnection) connection).getResponseCode();
                // Any 2xx status passes, 206 included; every other status, 304 among them, throws
                // before the file is opened.
                if (code / 100 != 2)
                    throw new IOException("HTTP " + code + " for " + fromUri);
            }

            String mimeType = connection.getContentType();
            if (mimeType != null && unsupportedMimeTypes != null)
            {
                // Parameters are dropped, so "audio/mpeg; charset=x" is compared as "audio/mpeg",
                // case ignored.
                mimeType = mimeType.split(";")[0].trim();
                for (String unsupported : unsupportedMimeTypes)
                    if (mimeType.equalsIgnoreCase(unsupported))
                        throw new IOException("Unsupported MIME type " + mimeType + " for " + fromUri);
            }

            // This is -1 when the server sends no length, and the listener gets it as is.
            long total = connection.getContentLengthLong();
            if (listener != null)
                listener.setTotalBytes(total);

            boolean stopped = false;
            boolean done = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                // The size is asked only after setTotalBytes, so the listener may choose it from
                // the total; 64 KiB is used without a listener.
                byte[] buffer = new byte[listener != null ? listener.getBufferSize() : 65536];
                long progress = 0;
                int count;
                // The listener is asked after each write, so a stop always leaves at least one
                // chunk written, which is then deleted.
                while (!stopped && (count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    progress += count;
                    stopped = listener != null && listener.onProgress(progress);
                }
                // This line is reached only when the loop ends without an exception. A stop or a
                // thrown read or write error leaves done false.
                done = !stopped;
            }
            finally
            {
                // This runs after both streams are closed, so the delete sees a closed file. An
                // earlier file of the same name is lost too, because the FileOutputStream already
                // truncated it.
                if (!done)
                    file.delete();
            }
        }
        finally
        {
            // This runs on every exit, the throws above included.
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
    }
}
