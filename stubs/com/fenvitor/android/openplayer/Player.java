// Stand-in for OpenPlayer (the maker's decoder library) and its audio output: decodes nothing and plays no sound;
// it opens the source, reports track info (1006, no tags) and ready (1004), counts the position by the clock while
// playing and reports finished (1001) at the end of a known length.
package com.fenvitor.android.openplayer;

import android.os.Handler;

public class Player {

    public enum DecoderType {
        OPUS, VORBIS, MX, UNKNOWN
    }

    private static final int FINISHED = 1001;
    private static final int READY = 1004;
    private static final int TRACK_INFO = 1006;

    private final Handler handler;
    private DataSource dataSource;
    private long lengthSeconds;
    private boolean ready;
    private long positionMillis;
    private long playStartTime;
    private Thread clock;

    public Player(Handler handler, DecoderType decoderType) {
        this.handler = handler;
    }

    public void setDataSource(String url, long lengthSeconds) {
        DataSource source = new DataSource(url);
        synchronized (this) {
            this.lengthSeconds = lengthSeconds;
            dataSource = source;
            ready = source.isSourceValid();
        }
        if (source.isSourceValid()) {
            handler.sendEmptyMessage(TRACK_INFO);
            handler.sendEmptyMessage(READY);
        }
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public synchronized boolean isReadyToPlay() {
        return ready;
    }

    public synchronized boolean isPlaying() {
        return clock != null;
    }

    public synchronized void play() {
        if (ready && clock == null) {
            playStartTime = System.currentTimeMillis();
            clock = new Thread(this::runClock);
            clock.start();
        }
    }

    public synchronized void pause() {
        positionMillis = positionMillis();
        clock = null;
    }

    public synchronized void stop() {
        pause();
        ready = false;
    }

    public void stopAudioTrack() {
        pause();
    }

    public synchronized int getCurrentPosition() {
        return (int) (positionMillis() / 1000);
    }

    public synchronized void setPosition(int percent) {
        positionMillis = lengthSeconds * 1000 * percent / 100;
        playStartTime = System.currentTimeMillis();
    }

    private long positionMillis() {
        return clock == null ? positionMillis : positionMillis + System.currentTimeMillis() - playStartTime;
    }

    private void runClock() {
        while (true) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (clock != Thread.currentThread()) {
                    return;
                }
                if (lengthSeconds > 0 && positionMillis() >= lengthSeconds * 1000) {
                    stop();
                    positionMillis = lengthSeconds * 1000;
                    handler.sendEmptyMessage(FINISHED);
                    return;
                }
            }
        }
    }
}
