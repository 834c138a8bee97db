/*
 * Parses the seven status fields into ints and a title. One shared all-zero instance marks a
 * lookup that gave nothing.
 */
package com.SolsaLix.goodapp;

/** A Shoutcast stream's status, as its 7.html page gives it. */
final class PlaylistResult {

    /**
     * Status 0 marks the stream as offline, and the empty title keeps getSongTitle non-null.
     */
    private static final PlaylistResult EMPTY = new PlaylistResult(new String[]{"0", "0", "0", "0", "0", "0", ""});

    /** Not 0 while the stream is online. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    /** From the seven fields of the page, in its order: CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. */
    PlaylistResult(String[] fields) {
        // Numbers are trimmed first, so " 12" parses. A non-integer throws NumberFormatException,
        // which MetadataTask reports as ERROR_BAD_HTML.
        currentListeners = Integer.parseInt(fields[0].trim());
        status = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        // The title is kept untrimmed, along with any commas it holds.
        songTitle = fields[6];
    }

    /** The one result that stands for "no status"; callers compare with it by reference. */
    static PlaylistResult empty() {
        return EMPTY;
    }

    /** Never null. */
    String getSongTitle() {
        return songTitle;
    }
}
