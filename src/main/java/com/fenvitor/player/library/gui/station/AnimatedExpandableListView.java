/*
 * Holds an expandable list adapter base whose child views and child counts come from
 * getRealChildView and getRealChildrenCount. The standard getChildView and getChildrenCount are
 * final and just forward to those two, so subclasses implement only the real versions.
 */
package com.fenvitor.player.library.gui.station;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

/**
 * holder of the expandable list adapter base whose children are given by getRealChildView/getRealChildrenCount
 *
 */
public class AnimatedExpandableListView {

    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        /**
         * Being final, it can't be overridden, so child views always come from getRealChildView.
         */
        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
