/*
 * Base for the main screen's drawer fragments: subclasses define how to mark the active station
 * and how to set themselves up for MainActivity. Once the view exists, customizeNavigationMenu
 * runs, but only when the host is MainActivity.
 */
package com.fenvitor.player.library.gui.main.navigation;

import android.os.Bundle;
import android.view.View;

import com.fenvitor.player.library.gui.BaseFragment;
import com.fenvitor.player.library.gui.main.MainActivity;

/**
 * The main screen's left drawer.
 */
public abstract class INavigationFragment extends BaseFragment {

    public abstract void setActiveStation(String stationId);

    public abstract void customizeNavigationMenu(MainActivity activity);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With any other host the setup is skipped, instead of a failed cast.
        if (getActivity() instanceof MainActivity) {
            customizeNavigationMenu((MainActivity) getActivity());
        }
    }
}
