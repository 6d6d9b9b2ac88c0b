/*
 * An Entry that adds a duration and a creation time, the time kept as an unparsed string; it keeps
 * the streams and the quality lookup of Entry.
 */
package com.fenvitor.player.library.data.model;

public class Recording extends Entry {

    private int duration;

    private String creationTime;

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(String creationTime) {
        this.creationTime = creationTime;
    }
}
