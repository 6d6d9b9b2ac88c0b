/*
 * Holds a station's channel: its id, name, the entries it offers and the full station record, as
 * plain fields with getters and setters and no checks.
 */
package com.fenvitor.player.library.data.model;

import java.util.List;

public class Channel {

    private String id;

    private String name;

    /**
     * StreamSelectorFragment.setActiveStation adds this whole list into the drawer, so it needs
     * this to be set rather than null.
     */
    private List<Entry> entries;

    private StationFull stationFull;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    public StationFull getStationFull() {
        return stationFull;
    }

    public void setStationFull(StationFull stationFull) {
        this.stationFull = stationFull;
    }
}
