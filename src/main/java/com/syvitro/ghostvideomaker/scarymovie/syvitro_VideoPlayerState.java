/*
 * A plain holder for the video path and the slice bounds that the editor passes to its next
 * instance across a configuration change; until they are set, the path is null and both bounds are
 * 0.
 */
package com.syvitro.ghostvideomaker.scarymovie;

// What the editor hands to its next instance across a configuration change.
public class syvitro_VideoPlayerState {

    private String filename;
    private int start;
    private int stop;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setStop(int stop) {
        this.stop = stop;
    }
}
