package com.fenvitor.player.library.gui;

import android.app.Fragment;

import roboguice.fragment.provided.RoboFragment;

public abstract class BaseFragment extends RoboFragment {

    protected String TAG = getClass().getSimpleName();

    // the fragment that holds this one (the pager's parent); nothing here reads it
    public void setContainerFragment(Fragment containerFragment) {
    }
}
