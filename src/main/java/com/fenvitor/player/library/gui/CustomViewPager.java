/*
 * A ViewPager subclass that adds only the constructor layouts need to inflate it from XML.
 */
package com.fenvitor.player.library.gui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The stations pager.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
