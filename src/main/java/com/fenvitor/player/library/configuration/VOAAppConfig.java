/*
 * AppConfig variant that keeps the default splash fragment but supplies StreamSelectorFragment for
 * navigation and StationSelectorFragmentVOA for station selection; VOAModule binds AppConfig to
 * it.
 */
package com.fenvitor.player.library.configuration;

import com.fenvitor.player.library.gui.main.navigation.INavigationFragment;
import com.fenvitor.player.library.gui.main.navigation.NavigationFragment;
import com.fenvitor.player.library.gui.main.navigation.StationSelectorFragmentVOA;
import com.fenvitor.player.library.gui.main.navigation.StreamSelectorFragment;

public class VOAAppConfig extends BaseAppConfig {
    @Override
    public INavigationFragment getNavigationFragment() {
        return new StreamSelectorFragment();
    }

    @Override
    public NavigationFragment getStationSelectorFragment() {
        return new StationSelectorFragmentVOA();
    }
}
