package com.fenvitor.player.rfa;

import com.fenvitor.player.library.configuration.VOAModule;
import com.fenvitor.player.library.data.manager.TealiumAnalyticsManager;

/**
 * The RFA app's module: the VOA screens with Tealium analytics.
 */
public class RFAModule extends VOAModule {
    @Override
    protected Class getAnalyticsManagerClass() {
        return TealiumAnalyticsManager.class;
    }
}
