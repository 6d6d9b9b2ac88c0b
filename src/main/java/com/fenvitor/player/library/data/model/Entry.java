/*
 * A playable item of a channel: its id, name, a live flag kept as an int, its streams and a link
 * back to its channel; Recording extends it. getStreamByQuality chooses one of the streams for a
 * wanted quality.
 */
package com.fenvitor.player.library.data.model;

import java.util.List;

public class Entry {

    private String id;

    private String name;

    private int live;

    private List<Stream> streams;

    private Channel channel;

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

    public int getLive() {
        return live;
    }

    public void setLive(int live) {
        this.live = live;
    }

    public List<Stream> getStreams() {
        return streams;
    }

    public void setStreams(List<Stream> streams) {
        this.streams = streams;
    }

    // the stream of that quality, else the best lower one (streams come in ascending quality), else the first
    public Stream getStreamByQuality(int quality) {
        // Reads the first stream before the loop, so an empty list throws. Each later stream at or
        // below the wanted quality overwrites result, so the last such match in list order wins.
        // Example with qualities 1, 2, 3: wanting 2 gives quality 2, wanting 0 gives the first
        // stream, and wanting 5 gives quality 3.
        Stream result = streams.get(0);
        for (Stream stream : streams) {
            if (stream.getQuality() <= quality) {
                result = stream;
            }
        }
        return result;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }
}
