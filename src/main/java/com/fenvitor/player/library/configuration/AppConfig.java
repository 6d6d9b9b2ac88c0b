/*
 * Supplies the splash, navigation and station-selector fragments; BaseModule binds this interface
 * to a concrete class, so injected code receives the chosen fragments.
 */
package com.fenvitor.player.library.configuration;

import com.fenvitor.player.library.gui.main.navigation.INavigationFragment;
import com.fenvitor.player.library.gui.main.navigation.NavigationFragment;

import roboguice.fragment.provided.RoboFragment;

public interface AppConfig {
    RoboFragment getSplashFragment();
    INavigationFragment getNavigationFragment();
    NavigationFragment getStationSelectorFragment();
}
