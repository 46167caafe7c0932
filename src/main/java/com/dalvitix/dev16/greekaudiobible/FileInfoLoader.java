/*
 * Fetches a URL on the task's background side, reads the ID3v2 tag at the start of the response
 * body and returns its text frames as TrackMetadata, which onPostExecute hands to the listener. A
 * response other than 200 or any IOException, including a body cut short inside the tag, gives
 * null. A body without a tag gives a TrackMetadata of empty strings.
 */
package com.dalvitix.dev16.greekaudiobible;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the tags of a remote audio file: fetches the file's ID3v2 tag over HTTP and decodes its
 * text frames. A file without a tag gives empty tags; an unreadable file gives null.
 */
final class FileInfoLoader extends TrackInfoTask<TrackMetadata> {

    private final MetadataListener listener;

    FileInfoLoader(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(Object... urls) {
        HttpURLConnection connection = null;
        try {
            connection = connect((String) urls[0]);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            Map<String, String> frames = readId3(connection.getInputStream());
            // Each field tries its ids in order, so the year takes TYER, then TDRC, then the
            // three-letter TYE of v2.2; none found gives "".
            return new TrackMetadata(frame(frames, "TIT2", "TT2"), frame(frames, "TPE1", "TP1"),
                    frame(frames, "TALB", "TAL"), frame(frames, "TYER", "TDRC", "TYE"),
                    frame(frames, "TCON", "TCO"));
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }

    private static String frame(Map<String, String> frames, String... ids) {
        for (String id : ids) {
            if (frames.containsKey(id)) {
                return frames.get(id);
            }
        }
        return "";
    }

    /** The text frames of the ID3v2 tag at the start of in, by frame id. */
    private static Map<String, String> readId3(InputStream in) throws IOException {
        Map<String, String> frames = new HashMap<>();
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        try {
            // A body shorter than ten bytes counts as having no tag, not as a failure.
            data.readFully(header);
        } catch (java.io.EOFException e) {
            return frames;
        }
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return frames;
        }
        int version = header[3];
        // The size in header bytes 6 to 9 leaves out the ten-byte header, so the array holds just
        // the frames (and any padding).
        byte[] tag = new byte[syncSafe(header, 6)];
        data.readFully(tag);
        int pos = 0;
        // Header flag 0x40 marks an extended header, which v2.2 does not have.
        if ((header[5] & 0x40) != 0 && version >= 3) {
            // Skip the extended header: its size counts itself in v2.4, not in v2.3.
            pos = version == 4 ? syncSafe(tag, 0) : 4 + bigEndian(tag, 0, 4);
        }
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        // A zero byte marks the padding after the last frame; the loop also stops when no whole
        // frame header fits.
        while (pos + headerLength <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, idLength, "ISO-8859-1");
            int size = version == 2 ? bigEndian(tag, pos + 3, 3)
                    : version == 4 ? syncSafe(tag, pos + 4) : bigEndian(tag, pos + 4, 4);
            int start = pos + headerLength;
            // A zero or overlong size ends parsing but keeps the frames already read.
            if (size <= 0 || start + size > tag.length) {
                break;
            }
            if (id.charAt(0) == 'T') {
                frames.put(id, text(tag, start, size));
            }
            pos = start + size;
        }
        return frames;
    }

    /** A text frame's value: an encoding byte, then the text. */
    private static String text(byte[] tag, int start, int size) {
        String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        int encoding = tag[start];
        // Encoding bytes 0 to 3 pick the charset; any other value falls back to ISO-8859-1.
        Charset charset = Charset.forName(charsets[encoding >= 0 && encoding < 4 ? encoding : 0]);
        String value = new String(tag, start + 1, size - 1, charset);
        // Only the text before the first NUL is kept, so a frame listing several values gives the
        // first.
        int end = value.indexOf('\0');
        return (end >= 0 ? value.substring(0, end) : value).trim();
    }

    private static int syncSafe(byte[] b, int off) {
        // Each byte gives seven bits: bytes 00 00 02 01 give 2 << 7 | 1 = 257.
        return (b[off] & 0x7f) << 21 | (b[off + 1] & 0x7f) << 14 | (b[off + 2] & 0x7f) << 7 | (b[off + 3] & 0x7f);
    }

    private static int bigEndian(byte[] b, int off, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | (b[off + i] & 0xff);
        }
        return value;
    }
}
