/*
 * Base class for station actions. It holds a display name, a highlight flag kept as text, and the
 * station the action belongs to.
 */
package com.fenvitor.player.library.data.model;

public abstract class Action {

    private String name;

    private String highlight;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHighlight() {
        return highlight;
    }
    /**
     * Any highlight other than the exact string "0" counts as highlighted, so "1" and "2" both
     * return true. highlight must be set before this is called.
     */
    public boolean isHighlight() {
        return !highlight.equals("0");
    }

    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }
    private StationBrief stationBrief;

    public StationBrief getStation() {
        return stationBrief;
    }
    public void setStation(StationBrief station) {
        this.stationBrief = station;
    }

}
