package com.dalvitix.dev16.greekaudiobible;

/**
 * A live stream server's status, as its Shoutcast status page (7.html) gives it: the page's body
 * is "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
final class ShoutcastInfo {

    /**
     * Zeros and an empty title. A real page could carry the same values, so callers test for
     * empty() by identity, not by field.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while the server has a source on line, else 0. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared instance that stands for "no status"; callers compare by identity. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /** The status in a 7.html page, or null when the page does not hold one. */
    static ShoutcastInfo parse(String html) {
        String body = html;
        // Example: "<html><body>3,1,5,100,4,128,Song</body></html>" gives the body
        // "3,1,5,100,4,128,Song". A page without a body tag is used whole.
        int start = html.toLowerCase().indexOf("<body>");
        if (start >= 0) {
            int end = html.toLowerCase().indexOf("</body>", start);
            body = html.substring(start + 6, end >= 0 ? end : html.length());
        }
        // A limit of 7 keeps commas inside the song title, so "a,b" stays one field.
        String[] fields = body.trim().split(",", 7);
        // Six numbers are required. The title may be missing and is then empty.
        if (fields.length < 6) {
            return null;
        }
        try {
            int[] numbers = new int[6];
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
            return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                    numbers[5], fields.length > 6 ? fields[6] : "");
        } catch (NumberFormatException e) {
            // Any field of the first six that is not an integer makes the whole page invalid.
            return null;
        }
    }
}
