/*
 * Default AppConfig: each getter builds a new fragment on every call, with SplashFragment for the
 * splash and a plain NavigationFragment for both the navigation and station-selector slots, which
 * VOAAppConfig overrides.
 */
package com.fenvitor.player.library.configuration;

import com.fenvitor.player.library.gui.main.navigation.INavigationFragment;
import com.fenvitor.player.library.gui.main.navigation.NavigationFragment;
import com.fenvitor.player.library.gui.splash.SplashFragment;

import roboguice.fragment.provided.RoboFragment;

public class BaseAppConfig implements AppConfig {
    @Override
    public RoboFragment getSplashFragment() {
        return new SplashFragment();
    }

    @Override
    public INavigationFragment getNavigationFragment() {
        return new NavigationFragment();
    }

    @Override
    public NavigationFragment getStationSelectorFragment() {
        return new NavigationFragment();
    }
}
