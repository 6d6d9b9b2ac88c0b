/*
 * Builds the two-level station list from channels: setChannels makes one group ListEntry per
 * channel and, for channels with more than one entry, a list of child ListEntry objects stored
 * under that group object. getGroup and getChild index into these structures, and
 * getRealChildrenCount reports children only for groups that have a map key. The view methods
 * inflate or reuse a row and let the ListEntry fill it. The derived lists are rebuilt only in
 * setChannels, so a changed channel list has to go through setData.
 */
package com.fenvitor.player.library.gui.station;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.model.Channel;
import com.fenvitor.player.library.data.model.Entry;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.RoboGuice;

public class ExpandableChannelsAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

    private static final String TAG = ExpandableChannelsAdapter.class.getSimpleName();

    private List<Channel> items;
    /**
     * One group per channel, in the same order as items, so a group position also indexes items.
     */
    private List<ListEntry> groupEntries = new ArrayList<ListEntry>();
    /**
     * Holds children only for channels with several entries; single-entry groups have no key here,
     * which getRealChildrenCount relies on.
     */
    private Map<ListEntry, ArrayList<ListEntry>> childEntries = new HashMap<ListEntry, ArrayList<ListEntry>>();

    @Inject
    private LayoutInflater inflater;
    private Context context;


    /**
     * @param items the channels to be shown in the list
     */

    public ExpandableChannelsAdapter(Context context, List<Channel> items) {
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);
        this.context=context;
        setChannels(items, context);
        //init the layout inflater
        inflater = LayoutInflater.from(context);
    }

    /**
     * set the data to be shown in the list
     *
     * @param items
     */
    public void setData(List<Channel> items) {
        // Rebuilds groups and children from scratch; nothing here notifies the list that the data
        // changed.
        setChannels(items, context);
    }

    @Override
    public ListEntry getChild(int groupPosition, int childPosition) {
        ListEntry group = groupEntries.get(groupPosition);
        // The group must come from a multi-entry channel, since only those have a child list in
        // the map.
        return childEntries.get(group).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.station_channel_entry, parent, false);
        }

        ListEntry group = getGroup(groupPosition);
        // customizeView hides every direct child of the row and shows the section for its own
        // type, so one inflated layout can serve a channel, live or recording group when rows are
        // recycled.
        group.customizeView(convertView);

        ImageView expandStatus = (ImageView) convertView.findViewById(R.id.expand_podcast);
        if (!isExpanded) {
            expandStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.expand_podcast));
        } else {
            expandStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.collapse_podcast));
        }
        return convertView;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
        View childView = convertView;
        if (childView == null) {
            Log.d(TAG, "inflate realChildView");
            childView = inflater.inflate(R.layout.station_stream_entry, parent, false);
        }

        // customize entry
        ListEntry child = getChild(groupPosition, childPosition);
        child.customizeView(childView);

        return childView;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // The count comes from the channel's entry list rather than the stored child list, which
        // has the same length because setChannels makes one child per entry: three entries give 3,
        // and a single-entry channel gives 0.
        return childEntries.containsKey(getGroup(groupPosition)) ? items.get(groupPosition).getEntries().size() : 0;
    }

    @Override
    public ListEntry getGroup(int groupPosition) {
        return groupEntries.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // Equals groupEntries.size(), because setChannels adds exactly one group per channel.
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setChannels(List<Channel> channels, Context context) {
        items= channels;
        groupEntries.clear();
        childEntries.clear();
        for (Channel channelEntry:items) {
            // Each channel needs at least one entry, because the else branch reads index 0.
            if (channelEntry.getEntries().size() > 1){
                // Channels with more than one entry become a group with their entries as children
                // Channels with a single entry add that entry directly as a group
                ListEntry entry = ListEntry.newInstance(context, channelEntry);
                ArrayList<ListEntry> childOfChannel = new ArrayList<ListEntry>();
                groupEntries.add(entry);

                for(Entry childEntry:channelEntry.getEntries()){
                    ListEntry child = ListEntry.newInstance(context, childEntry);
                    childOfChannel.add(child);
                }

                childEntries.put(entry, childOfChannel);

            } else {
                ListEntry entry = ListEntry.newInstance(context, channelEntry.getEntries().get(0));
                groupEntries.add(entry);
            }
        }
    }
}
