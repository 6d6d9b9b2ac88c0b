/*
 * Row model for a recorded podcast: it shows the name, length, dates and a download control in a
 * shared row layout, and drives the download of the recording's cached file. The constructor picks
 * the stream for the current quality and makes a cache item from its URL. customizeView keeps the
 * row and its download widgets, and download and cancelDownload act on those kept views. download
 * queues the cache item with a listener whose callbacks update the progress bar and buttons and
 * report the finish to the recordings manager; cancelDownload flags that listener and asks the
 * manager to cancel.
 */
package com.fenvitor.player.library.gui.station;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.cache.CacheItem;
import com.fenvitor.player.library.data.cache.CacheManager;
import com.fenvitor.player.library.data.cache.DownloadManager;
import com.fenvitor.player.library.data.cache.DownloadTaskListener;
import com.fenvitor.player.library.data.cache.RecordingsManager;
import com.fenvitor.player.library.data.manager.AnalyticsManager;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.manager.StatisticsManager;
import com.fenvitor.player.library.data.model.Entry;
import com.fenvitor.player.library.data.model.Recording;
import com.fenvitor.player.library.data.model.StationFull;
import com.fenvitor.player.library.data.model.Stream;
import com.fenvitor.player.library.gui.main.MainActivity;
import com.fenvitor.player.library.gui.util.DateUtils;
import com.fenvitor.player.library.gui.util.FontManager;
import com.fenvitor.player.library.gui.util.TimeUtils;
import com.google.inject.Inject;

public class ListRecordEntry extends ListEntry {


    private static final String TAG = ListRecordEntry.class.getSimpleName();

    private Recording recording;
    /**
     * Built once in the constructor; its URL is what the download manager checks and what gets
     * queued or cancelled.
     */
    private CacheItem cacheItem;

    @Inject
    private DownloadManager downloadManager;
    @Inject
    private CacheManager cacheManager;
    @Inject
    private TimeUtils timeUtils;
    @Inject
    private RecordingsManager recordingsManager;
    @Inject
    private AnalyticsManager analyticsManager;
    @Inject
    private StatisticsManager statisticsManager;
    @Inject
    private DataManager dataManager;
    @Inject
    private FontManager fontManager;


    /**
     * Created with the entry, so it posts to the looper of the thread that built it.
     */
    private Handler handler = new Handler();
    private DownloadTaskListener downloadTaskListener;
    /**
     * Views from the row last passed to customizeView; download and its callbacks use them, so
     * customizeView must run before download.
     */
    private View row;
    private View downloadProgress;
    private ImageView downloadPodcast;
    private ImageView cancelPodcastDownload;

    @Override
    public void customizeView(View row) {
        Log.d(TAG, "customizeView " + recording.getName());
        this.row = row;
        // Hides every direct child of the row so that only the recording section shows when the
        // row is reused.
        for (int i=0;i<((ViewGroup)row).getChildCount();i++){
            ((ViewGroup)row).getChildAt(i).setVisibility(View.GONE);;
        }
        View view = row.findViewById(R.id.view_recording);
        view.setVisibility(View.VISIBLE);

        TextView tvName = (TextView) view.findViewById(R.id.podcast_name);
        TextView podcastLength = (TextView) view.findViewById(R.id.podcast_length);
        downloadPodcast = (ImageView) view.findViewById(R.id.download_podcast);
        cancelPodcastDownload = (ImageView) view.findViewById(R.id.cancel_download);
        downloadProgress = view.findViewById(R.id.progress);


        // VoA tweaks
        TextView recDate   = (TextView) view.findViewById(R.id.creation_date);
        TextView recMonth  = (TextView) view.findViewById(R.id.creation_month);



        // set download visibility and listeners
        cancelPodcastDownload.setVisibility(View.GONE);
        // Default state before the download check: download button shown, cancel hidden.
        downloadPodcast.setVisibility(View.VISIBLE);
        cancelPodcastDownload.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelDownload();
            }
        });

        // Three states: a running download shows the cancel button, a download with no running
        // transfer shows a check with no click action, and otherwise a download button starts
        // download.
        if (recordingsManager.isDownloaded(recording)) {
            if (downloadManager.isURLDownloading(cacheItem.getUrl())) {
                downloadPodcast.setVisibility(View.GONE);
                cancelPodcastDownload.setVisibility(View.VISIBLE);
            } else {
                downloadPodcast.setImageResource(R.drawable.download_check);
                downloadPodcast.setOnClickListener(null);
            }
        } else {
            downloadPodcast.setImageResource(R.drawable.download_podcast);
            downloadPodcast.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    download();
                }
            });
        }


        // unread recordings scenario
        if( !recordingsManager.isOpened(recording) && context.getResources().getBoolean(R.bool.cfg_show_new_recordings_bold) ) {
            // not opened - make it bold
            tvName.setTypeface(fontManager.requestFont(), Typeface.BOLD);
        } else {
            // read - set normal
            tvName.setTypeface(fontManager.requestFont(), Typeface.NORMAL);
        }

        // Set before the length check, which may replace it with a prefixed version.
        tvName.setText(recording.getName());



        // apply the current playing status
        changePlayingStatus(row, isActiveStream());


        podcastLength.setText(timeUtils.formatTime(recording.getDuration()));

        // When the layout hides the length field, the length goes in front of the name instead, as
        // in "[formatted length] name".
        if(podcastLength.getVisibility() != View.VISIBLE) {
            tvName.setText("[" + timeUtils.formatTime(recording.getDuration()) + "] " + recording.getName());
        }

        // VOA
        if(recMonth!=null) {
            // The month and day fields exist only in some layouts, hence the null checks.
            recMonth.setText(DateUtils.getMonth(recording.getCreationTime()));
        }
        if(recDate!=null) {
            recDate.setText(DateUtils.getDay(recording.getCreationTime()));
        }

    }

    /**
     * Formats whole seconds as minutes and seconds, each padded to two digits: 125 gives minutes 2
     * and seconds 5, so "02:05"; 3725 gives "62:05", since minutes are not split into hours.
     */
    private static String getStreamLength(int seconds) {
        StringBuffer time = new StringBuffer();
        int minutes = seconds / 60;
        time.append(minutes < 10? "0" + minutes: minutes).append(":");
        seconds = seconds % 60;
        time.append(seconds < 10? "0" + seconds: seconds);
        return time.toString();
    }

    private void download() {

        // The context must be a MainActivity; its current station is looked up so the analytics
        // event can name the station.
        StationFull currentStation = dataManager.getStation(((MainActivity)context).getCurrentStation());

        statisticsManager.writeActionEventDownload(recording.getId());

        // track download start
        analyticsManager.eventDownload(currentStation.getName(), recording.getName());

        // show the cancel button
        downloadPodcast.setVisibility(View.GONE);
        // The buttons swap before queueing, so a cancel is possible as soon as the item is queued.
        cancelPodcastDownload.setVisibility(View.VISIBLE);

        Log.d(TAG, "callDownloadRecord");
        downloadTaskListener = new DownloadTaskListener() {

            @Override
            public void onDownloadSuccess(String cacheDest) {
                Log.d(TAG, "onDownloadSuccess");
                // Resets the progress bar and turns the button into a check with no click action.
                downloadProgress.getLayoutParams().width = 0;
                downloadPodcast.setImageResource(R.drawable.download_check);
                downloadPodcast.setOnClickListener(null);
                downloadPodcast.setVisibility(View.VISIBLE);
                cancelPodcastDownload.setVisibility(View.GONE);
                recordingsManager.updateTimeStamp(recording);
                recordingsManager.onDownloadFinished();
            }

            @Override
            public void onDownloadFailed(Exception e) {
                Log.d(TAG, "onDownloadFailed");
                downloadProgress.getLayoutParams().width = 0;
                downloadProgress.requestLayout();
                downloadPodcast.setVisibility(View.VISIBLE);
                cancelPodcastDownload.setVisibility(View.GONE);
                // A failed download brings back a download button that can retry.
                downloadPodcast.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        download();
                    }
                });
                recordingsManager.onDownloadFinished();
            }



            @Override
            public void onDownloadProgress(final int progress) {
                Log.d(TAG, "onDownloadProgress " + progress);
                // Progress is a percentage mapped onto the row width: a 400 px row at 25 gives
                // Math.round(400 * 0.25) = 100 px.
                downloadProgress.getLayoutParams().width = Math.round(row.getWidth() * (progress / 100f));
                downloadProgress.requestLayout();
            }

            @Override
            public void onDownloadCancel() {
                // Posted through the handler, so these view changes run on the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        downloadProgress.getLayoutParams().width = 0;
                        downloadProgress.requestLayout();
                        downloadPodcast.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                download();
                            }
                        });
                        recordingsManager.onDownloadFinished();
                    }
                });
            }
        };

        // The listener goes in with the item; cancelDownload later reaches the transfer through
        // this same listener's flag.
        recordingsManager.addToDownloadQueue(cacheItem, downloadTaskListener);
    }

    private void cancelDownload() {
        if (downloadTaskListener != null) // none in an entry built again (stations refreshed) while its recording downloads
            downloadTaskListener.cancelDownload = true;
        downloadPodcast.setVisibility(View.VISIBLE);
        cancelPodcastDownload.setVisibility(View.GONE);
        // The buttons revert at once, before the manager acts on the cancel.
        recordingsManager.cancelDownload(cacheItem);
    }

    public ListRecordEntry(Context context, Recording recoding){
        super(context);
        this.recording= recoding;
        // dataManager and cacheManager are already injected by the super constructor; the stream
        // chosen for the current quality decides which URL is cached.
        String uri = recoding.getStreamByQuality(dataManager.getQuality()).getUrl();
        cacheItem=cacheManager.createCacheItem(uri, null);
    }

    /**
     * Adjusts the items looks in the list according to the status of the stream player
     * if the stream is active - show the playing icon and active background, hide the icon otherwise
     * @param row
     */
    @Override
    public void changePlayingStatus(View row,boolean playStatus){
        setActiveStream(playStatus);
        ImageView playIcon = (ImageView) row.findViewById(R.id.playing_podcast);

        //NOTE: related to voa
        ViewGroup streamInfo = (ViewGroup) row.findViewById(R.id.stream_date_time);
        // While playing, the date and time block is hidden and the play icon takes its place; that
        // block exists only in some layouts, hence the null checks.
        if(playStatus){
            playIcon.setVisibility(View.VISIBLE);

            //NOTE: related to voa
            if(streamInfo!=null) {
                streamInfo.setVisibility(View.GONE);
            }
            row.setBackgroundDrawable(row.getResources().getDrawable(R.drawable.stream_active_item_bg));
        }
        else{
            playIcon.setVisibility(View.GONE);

            //NOTE: related to voa
            if(streamInfo!=null) {
                streamInfo.setVisibility(View.VISIBLE);
            }
            row.setBackgroundDrawable(row.getResources().getDrawable(R.drawable.stream_item_bg));
        }
    }


    @Override
    public Entry getChannel(){
        return recording;
    }

    @Override
    public String getUid(){
        return recording.getId();
    }




}
