/*
 * Plays a stream through the OpenPlayer Player and reports its progress as MPStates through
 * setState. The constructor starts a looper thread whose handler runs prepare(), so prepareAsync()
 * only posts a message. prepare() builds a new Player, stopping the one before it, and gives it
 * the URL. The Player reports back on the main looper through PlayerHandler, which turns its
 * messages into state changes and track info. The Player sits in a static field shared by every
 * instance, and the calls to it from pause, start, stop and seek run on short-lived threads.
 * Bumping mIndex in stop() makes handlers of older players ignore their messages.
 */
package com.fenvitor.player.library.player.open;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.fenvitor.android.openplayer.DataSource;
import com.fenvitor.android.openplayer.Player;
import com.fenvitor.player.library.player.CustomMediaPlayer;
import com.fenvitor.player.library.player.MPStates;
import com.fenvitor.player.library.player.TrackInfo;

import java.io.InputStream;

/**
 * Media player implementation using the OpenPlayer library.
 */
public class OpenMediaPlayer extends CustomMediaPlayer {
    /**
     * The only what value the looper thread's handler acts on; any other message is ignored.
     */
    private static final int MESSAGE_PREPARE = 1;

    /**
     * Static, so one Player is shared by all instances; getPlayer stops whatever is held here
     * before prepare() stores a replacement.
     */
    private static Player openPlayer = null;
    private static InputStream mDataSource;

    /**
     * Volatile because it is written on the looper thread while the constructor spins on it;
     * without it the spin might never see the write.
     */
    private volatile Handler handler;
    private long mSize;
    private TrackInfo mTrackInfo;

    public OpenMediaPlayer() {
        // The thread owns a Looper so that prepare() runs off the caller's thread, one message at
        // a time.
        Thread mTh = new Thread() {
            @Override
            public void run() {
                // Looper.prepare() must come before the Handler is built, because a Handler made
                // without a Looper argument binds to the current thread's Looper.
                Looper.prepare();

                handler = new Handler() {
                    @Override
                    public void handleMessage(Message inputMessage) {
                        super.handleMessage(inputMessage);
                        switch (inputMessage.what) {
                            // Perform prepare for playback
                            case MESSAGE_PREPARE:
                                prepare();
                                break;
                        }
                    }
                };
                // Blocks for the life of the thread, dispatching MESSAGE_PREPARE to prepare().
                Looper.loop();
            }
        };
        mTh.start();
        // prepareAsync posts to the handler that the thread makes: wait for it
        while (handler == null) {
            Thread.yield();
        }
    }

    @Override
    protected String getTag() {
        return OpenMediaPlayer.class.getSimpleName();
    }

    @Override
    public void pause() {
        Log.d(TAG, "pause "+mUrlId);
        // Acts only while the base class reports playing; otherwise the call does nothing.
        if(isPlaying()){
            int deltaTime = -1;
            // Seconds since start, truncated: startTime 10000 and now 72500 give 62, while -1
            // means there is no start time.
            if(startTime > 0){
                deltaTime = (int)((System.currentTimeMillis() - startTime)/1000);
            }
            // The state is reported at once, before the Player is touched on a separate thread.
            setState(MPStates.PAUSED, mStationId, mStreamId, mUrlId, deltaTime);

            // Copied so the thread works on the Player held at call time even if prepare() swaps
            // in a new one meanwhile.
            final Player player = openPlayer;
            new Thread() {
                @Override
                public void run() {
                    if(player != null) {
                        if (player.isPlaying()){
                            try {
                                player.pause();
                            }
                            catch(Exception ex){
                                Log.e(TAG, "Player exception on pause: "+ex.getMessage());
                            }
                        }
                        else{
                            // A Player that is not playing cannot pause, so it is stopped instead.
                            try {
                                player.stop();
                            }
                            catch(Exception ex){
                                Log.e(TAG, "Player exception on stop: "+ex.getMessage());
                            }
                        }
                    }
                }
            }.start();
        }
    }

    @Override
    public void start() {
        Log.d(TAG, "start call  "+mUrlId);
        final Player player = openPlayer;
        new Thread() {
            @Override
            public void run() {
                super.run();
                startTime = System.currentTimeMillis();
                // STARTED is reported before the Player is asked to play, so listeners see it even
                // if play then fails.
                setState(MPStates.STARTED, mStationId, mStreamId, mUrlId, -1);
                startTime = System.currentTimeMillis();

                // If the Player has not become ready, it is stopped and STOPPED follows the
                // STARTED above.
                if (player.isReadyToPlay()) {
                    try {
                        player.play();
                    } catch (Exception ex) {
                        Log.e(TAG, "Player exception on play:" + ex.getMessage());
                    }
                } else {
                    try {
                        player.stop();
                    } catch (Exception ex) {
                        Log.e(TAG, "Player exception on stop:" + ex.getMessage());
                    }
                    setState(MPStates.STOPPED, mStationId, mStreamId, mUrlId, -1);
                }
            }
        }.start();

    }

    /**
     * Chooses the decoder by mType; any type other than opus, vorbis or mp3 gets UNKNOWN.
     */
    protected Player getPlayer() {
        Player.DecoderType decType = Player.DecoderType.UNKNOWN;
        if(mType.equals("opus")){
            decType = Player.DecoderType.OPUS;
        }
        else if(mType.equals("vorbis")){
            decType = Player.DecoderType.VORBIS;
        }
        else if(mType.equals("mp3")){
            decType = Player.DecoderType.MX;
        }

        // stop the previous player
        if(openPlayer != null){
            Log.e(TAG, "getPlayer stop prev");
            // The old Player's audio track is halted on the calling thread, while its full stop
            // runs on a new thread so prepare() is not held up.
            openPlayer.stopAudioTrack();
            final Player previousPlayer = openPlayer;
            new Thread() {
                @Override
                public void run() {
                    previousPlayer.stop();
                }
            }.start();
        }

        // The handler captures mIndex and the ids as they are now, so later messages are matched
        // to this preparation.
        return new Player(new PlayerHandler(mIndex, mStationId, mStreamId, mUrlId), decType);
    }

    protected class PlayerHandler extends Handler {
        private int index;
        private String stationId, streamId, urlId;

        public PlayerHandler(int index, String stationId, String streamId, String urlId) {
            // Messages are handled on the main thread, not on the Player's thread or the prepare
            // thread.
            super(Looper.getMainLooper());
            this.index = index;
            this.stationId = stationId;
            this.streamId = streamId;
            this.urlId = urlId;
        }

        public void handleMessage(Message msg) {
            // A stop() since this Player was made has bumped mIndex, so its messages are dropped
            // here.
            if(index == mIndex){
                int deltaTime = -1;
                if(startTime > 0){
                    deltaTime = (int)((System.currentTimeMillis() - startTime)/1000);
                }
                // Each of the first three codes maps to one state change, 1006 carries track
                // metadata in its Bundle, and any other code is ignored.
                switch (msg.what) {
                    case 1001:
                        setState(MPStates.END, stationId, streamId, urlId, deltaTime);
                        break;
                    case 1004:
                        Log.d(TAG, "ready to play " + mUrlId);
                        setState(MPStates.PREPARED, stationId, streamId, urlId, -1);
                        break;
                    case 1002:
                        Log.d(TAG, "playing failed");
                        setState(MPStates.ERROR, stationId, streamId, urlId, -1);
                        break;
                    case 1006:
                        Bundle newMetaData = msg.getData();
                        Log.d(TAG, "title:" + newMetaData.getString("title")
                                + " artist:" + newMetaData.getString("artist")
                                + " album:" + newMetaData.getString("album")
                                + " date:" + newMetaData.getString("date")
                                + " track:" + newMetaData.getString("track")
                        );
                        // Replaced on every metadata message and read back by getCurrentTrackInfo;
                        // a key missing from the Bundle gives null.
                        mTrackInfo = new TrackInfo(
                                newMetaData.getString("title"),
                                newMetaData.getString("artist"),
                                newMetaData.getString("album"),
                                newMetaData.getString("date"),
                                newMetaData.getString("track")
                                );
                        break;
                }
            }
            else{
                Log.d(TAG, "playerHandler: wrong index");
            }
        }
    }

    /*END PLAYER HANDLER*/

    @Override
    public void prepareAsync() throws IllegalStateException {
        Log.d(TAG, "prepareAsync "+mUrlId);
        // Only queues the work; PREPARED arrives later through PlayerHandler once the Player
        // reports it is ready.
        handler.sendEmptyMessage(MESSAGE_PREPARE);
    }

    /**
     * Static, so the 500 ms window spans every instance.
     */
    private static long timeStamp = 0;
    private boolean isTooFast(){
        boolean isFast = false;
        // A call within 500 ms of the last accepted one is refused and does not move the window:
        // accepted at 1000, refused at 1300, accepted at 1600.
        if(System.currentTimeMillis() - timeStamp < 500){
            Log.e(TAG, "Too fast!");
            isFast = true;
        }
        else{
            timeStamp = System.currentTimeMillis();
        }
        return isFast;
    }

    /**
     * Runs on the looper thread; a call refused by isTooFast does nothing and reports no state.
     */
    private synchronized void prepare(){
        Log.d(TAG, "prepare call ");
        if(isTooFast() == false) {
            setState(MPStates.PREPARING, mStationId, mStreamId, mUrlId, -1);
            Log.d(TAG, "prepare - set state done");
            openPlayer = getPlayer();
            Log.d(TAG, "prepare - get player done");
            try {
                openPlayer.setDataSource(mUrl, mLength);
                Log.d(TAG, "prepare - set data source");
                DataSource ds = openPlayer.getDataSource();
                Log.d(TAG, "prepare - get data done");
                // A data source that exists but is not valid is reported as ERROR; a null source
                // reports nothing here.
                if (ds != null && !ds.isSourceValid()) {
                    setState(MPStates.ERROR, mStationId, mStreamId, mUrlId, -1);
                }
            } catch (final Exception e) {
                // Any exception from opening the source is logged and turned into ERROR, so the
                // looper thread keeps running.
                Log.e(TAG, "prepareAsync", e);
                e.printStackTrace();
                setState(MPStates.ERROR, mStationId, mStreamId, mUrlId, -1);
            }
        }

    }

    @Override
    public void stop() {
        Log.d(TAG, "stop "+mUrlId);
        mIndex++; //stop all pending events
        int deltaTime = -1;
        // STOPPED is reported with the elapsed seconds before the Player itself is stopped on its
        // own thread.
        if(startTime > 0){
            deltaTime = (int)((System.currentTimeMillis() - startTime)/1000);
        }
        setState(MPStates.STOPPED, mStationId, mStreamId, mUrlId, deltaTime);

        final Player player = openPlayer;
        new Thread() {
            @Override
            public void run() {
                try {
                    player.stop();
                }
                catch(Exception ex){
                    Log.e(TAG, "Player exception on stop call: "+ex.getMessage());
                }
            }
        }.start();

    }

    @Override
    public int getCurrentPosition() {
        // The Player's position is multiplied by 1000, so 5 becomes 5000.
        return (openPlayer.getCurrentPosition() * 1000);
    }

    @Override
    public TrackInfo getCurrentTrackInfo() {
        return mTrackInfo;
    }

    @Override
    public void seekToPercent(final int percent) {
        // Ignored for a negative percent or when mLength is not positive; setPosition runs on a
        // new thread.
        if(percent >= 0 && mLength > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    openPlayer.setPosition(percent);
                }
            }).start();
        }

    }

}
