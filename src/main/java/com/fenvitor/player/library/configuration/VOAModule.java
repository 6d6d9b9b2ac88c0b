/*
 * BaseModule variant that returns the ...VOA classes from all four optional getters, so
 * configure() binds every optional type. It also swaps in VOAAppConfig and AdobeAnalyticsManager,
 * and inherits the DataManager and ServerApi bindings unchanged.
 */
package com.fenvitor.player.library.configuration;

import com.fenvitor.player.library.data.manager.AdobeAnalyticsManager;
import com.fenvitor.player.library.gui.station.StationFragmentVOA;
import com.fenvitor.player.library.gui.station.player.InfoViewVOA;
import com.fenvitor.player.library.gui.station.player.ResizablePlayerItemsPositionVOA;
import com.fenvitor.player.library.gui.util.TimeUtilsVOA;

public class VOAModule extends BaseModule {
    @Override
    protected Class getResizablePlayerItemsPositionClass() {
        return ResizablePlayerItemsPositionVOA.class;
    }

    @Override
    protected Class getInfoViewClass() {
        return InfoViewVOA.class;
    }

    @Override
    protected Class getTimeUtilsClass() {
        return TimeUtilsVOA.class;
    }

    @Override
    protected Class getStationFragmentClass() {
        return StationFragmentVOA.class;
    }

    @Override
    protected Class<? extends AppConfig> getAppConfigClass() {
        return VOAAppConfig.class;
    }

    @Override
    protected Class getAnalyticsManagerClass() {
        return AdobeAnalyticsManager.class;
    }
}
