package com.fenvitor.player.library.gui.station;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.model.Entry;
import com.fenvitor.player.library.data.model.LiveEntry;
import com.google.inject.Inject;

public class ListLiveEntry extends ListEntry {

    @Inject
    private DataManager dataManager;

    private LiveEntry stream;
    public ListLiveEntry(Context context, LiveEntry stream){
        super(context);
        this.stream = stream;
    }
    @Override
    public void customizeView(View row) {
        for (int i=0;i<((ViewGroup)row).getChildCount();i++){
            ((ViewGroup)row).getChildAt(i).setVisibility(View.GONE);;
        }
        // Recycled rows may show another kind's sub-view, so all are hidden first and only the
        // live one is shown.
        View view = row.findViewById(R.id.view_live);
        view.setVisibility(View.VISIBLE);

        TextView tvName = (TextView) view.findViewById(R.id.station_name);
        TextView streamStatus = (TextView) view.findViewById(R.id.stream_status);

        tvName.setText(stream.getName());
        streamStatus.setText("- "+ dataManager.getString(R.string.stream_type_live)+" -");

        // if we don't display 'Live' below stream dates, prepend it to stream name
        if(streamStatus.getVisibility() != View.VISIBLE) {
            tvName.setText("[" + dataManager.getString(R.string.stream_type_live) + "] " + stream.getName());
        }


        // apply the current playing status
        changePlayingStatus(row, isActiveStream());
    }

    /**
     * Adjusts the items looks in the list according to the status of the stream player
     * if the stream is active - show the playing icon and active background, hide the icon otherwise
     * @param row
     */
    @Override
    public void changePlayingStatus(View row,boolean playStatus){
        // The flag is kept so that later customizeView calls on a recycled row restore this state.
        setActiveStream(playStatus);
        ImageView playIcon = (ImageView) row.findViewById(R.id.playing_stream);
        if(playStatus){
            playIcon.setVisibility(View.VISIBLE);
            row.setBackgroundDrawable(row.getResources().getDrawable(R.drawable.stream_active_item_bg));
        }
        else{
            playIcon.setVisibility(View.GONE);
            row.setBackgroundDrawable(row.getResources().getDrawable(R.drawable.stream_item_bg));
        }

    }

    @Override
    public Entry getChannel(){
        return stream;
    }

    @Override
    public String getUid(){
        return stream.getId();
    }

}
