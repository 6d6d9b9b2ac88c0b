/*
 * A playable source of an entry: id, quality number, name, URL and type. All five are set once in
 * the constructor and only read after that.
 */
package com.fenvitor.player.library.data.model;

public class Stream {

    private String id;

    /**
     * Entry.getStreamByQuality compares this against a wanted quality using <=.
     */
    private int quality;

    private String name;

    private String url;

    private String type;

    public Stream(String id, int quality, String name, String url, String type) {
        this.id = id;
        this.quality = quality;
        this.name = name;
        this.url = url;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public int getQuality() {
        return quality;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }
}
