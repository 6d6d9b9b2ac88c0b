/*
 * Abstract model behind each row of the station list. newInstance picks the subclass from the
 * runtime type of the data object, and each subclass fills a shared row layout and tracks whether
 * its stream is playing.
 */
package com.fenvitor.player.library.gui.station;

import android.content.Context;
import android.view.View;

import com.fenvitor.player.library.data.model.Channel;
import com.fenvitor.player.library.data.model.LiveEntry;
import com.fenvitor.player.library.data.model.Recording;
import com.google.inject.Inject;

import roboguice.RoboGuice;

public abstract class ListEntry {

    @Inject
    protected Context context;

    private boolean activeStream=false;

    public ListEntry(Context context){
        // Injection happens here, before any subclass constructor body runs, so subclasses can use
        // their injected fields in their own constructors.
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);
    }

    public static ListEntry newInstance(Context context, Object entry){
        // station has streams that are live, recordings and channels
        ListEntry listEntry = null;
        if(entry instanceof LiveEntry) {
            listEntry = new ListLiveEntry(context, (LiveEntry)entry);
        }else if (entry instanceof Recording ) {
            listEntry = new ListRecordEntry(context, (Recording) entry);
        }else if (entry instanceof Channel ) {
            listEntry = new ListChannelEntry(context, (Channel) entry);
        }
        // Null for any object that is not a LiveEntry, Recording or Channel.
        return listEntry;
    }


    public abstract void changePlayingStatus(View row, boolean playStatus);

    public abstract void customizeView(View row);

    public abstract Object getChannel();

    public abstract String getUid();

    public boolean isActiveStream() {
        return activeStream;
    }

    public void setActiveStream(boolean activeStream) {
        this.activeStream = activeStream;
    }

}
