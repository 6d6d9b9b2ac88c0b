/*
 * Guice module that maps the app's interfaces to implementations. DataManager, ServerApi,
 * AppConfig and AnalyticsManager are bound on every run. ResizablePlayerItemsPosition, InfoView,
 * TimeUtils and StationFragment are bound only when the matching protected getter returns a class,
 * and here all four return null. Subclasses such as VOAModule change the wiring by overriding
 * these getters, not configure().
 */
package com.fenvitor.player.library.configuration;

import com.fenvitor.player.library.data.manager.AnalyticsManager;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.manager.DataManagerImpl;
import com.fenvitor.player.library.data.manager.GoogleAnalyticsManager;
import com.fenvitor.player.library.data.manager.ServerApi;
import com.fenvitor.player.library.data.manager.ServerApiImpl;
import com.fenvitor.player.library.gui.station.StationFragment;
import com.fenvitor.player.library.gui.station.player.InfoView;
import com.fenvitor.player.library.gui.station.player.ResizablePlayerItemsPosition;
import com.fenvitor.player.library.gui.util.TimeUtils;
import com.google.inject.AbstractModule;

public class BaseModule extends AbstractModule {

    @Override
    protected void configure() {
        //Default binding to real implementation.
        bind(DataManager.class).to(DataManagerImpl.class);
        bind(ServerApi.class).to(ServerApiImpl.class);

        // other binding, only when a subclass provides an implementation
        if (getResizablePlayerItemsPositionClass() != null) bind(ResizablePlayerItemsPosition.class).to(getResizablePlayerItemsPositionClass());
        if (getInfoViewClass() != null) bind(InfoView.class).to(getInfoViewClass());
        if (getTimeUtilsClass() != null) bind(TimeUtils.class).to(getTimeUtilsClass());
        if (getStationFragmentClass() != null) bind(StationFragment.class).to(getStationFragmentClass());
        // These two getters are used without a null check, so an override has to return a class.
        bind(AppConfig.class).to(getAppConfigClass());
        bind(AnalyticsManager.class).to(getAnalyticsManagerClass());
    }

    protected Class<? extends AppConfig> getAppConfigClass() {
        return BaseAppConfig.class;
    }

    protected Class getResizablePlayerItemsPositionClass() {
        return null;
    }

    protected Class getInfoViewClass() {
        return null;
    }

    protected Class getTimeUtilsClass() {
        return null;
    }

    protected Class getStationFragmentClass() {
        return null;
    }

    protected Class getAnalyticsManagerClass() {
        return GoogleAnalyticsManager.class;
    }
}
