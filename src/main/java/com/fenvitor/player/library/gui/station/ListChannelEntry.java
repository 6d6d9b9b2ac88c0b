/*
 * Row model for a Channel. customizeView shows only the channel section of a shared row layout and
 * writes the channel name. changePlayingStatus records whether the channel is playing and shows
 * it. getChannel and getUid expose the channel and its id.
 */
package com.fenvitor.player.library.gui.station;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.model.Channel;
import com.google.inject.Inject;

public class ListChannelEntry extends ListEntry {

    @Inject
    private DataManager dataManager;

    private Channel channel;

    public ListChannelEntry(Context context, Channel channel){
        super(context);
        this.channel=channel;
    }
    @Override
    public void customizeView(View row) {
        // The row must be a ViewGroup; every direct child is hidden first so that a recycled row
        // shows only the channel section.
        for (int i=0;i<((ViewGroup)row).getChildCount();i++){
            ((ViewGroup)row).getChildAt(i).setVisibility(View.GONE);;
        }
        View view = row.findViewById(R.id.view_channel);
        view.setVisibility(View.VISIBLE);

        TextView tvName = (TextView) view.findViewById(R.id.channel_name);
        tvName.setText(channel.getName());
    }

    /**
     * Adjusts the items looks in the list according to the status of the stream player
     * if the stream is active - show the playing icon and active background, hide the icon otherwise
     * @param row
     */
    @Override
    public void changePlayingStatus(View row,boolean playStatus){
        // Stored so the state survives row recycling and can be read back through isActiveStream.
        setActiveStream(playStatus);
        ImageView playIcon = (ImageView) row.findViewById(R.id.playing_stream);
        if(playStatus){
            playIcon.setVisibility(View.VISIBLE);
            // An active background plus a visible icon mark the playing item; the else branch
            // restores both.
            row.setBackgroundDrawable(row.getResources().getDrawable(R.drawable.stream_active_item_bg));
        }
        else{
            playIcon.setVisibility(View.GONE);
            row.setBackgroundDrawable(row.getResources().getDrawable(R.drawable.stream_item_bg));
        }

    }

    @Override
    public Channel getChannel(){
        return channel;
    }

    @Override
    public String getUid(){
        return channel.getId();
    }

}
