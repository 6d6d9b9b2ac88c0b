/*
 * Wraps one station menu Action with the GUI helper and the statistics and analytics managers a
 * menu row needs, and leaves it to a subclass to fill in a row view through customizeView. The
 * static factory picks the subclass from the runtime type of the action. A LinkAction becomes a
 * MenuLinkEntry, and any other action yields null, so callers must check the result before using
 * it.
 */
package com.fenvitor.player.library.gui.station;

import android.content.Context;
import android.view.View;

import com.fenvitor.player.library.data.manager.AnalyticsManager;
import com.fenvitor.player.library.data.manager.StatisticsManager;
import com.fenvitor.player.library.data.model.Action;
import com.fenvitor.player.library.data.model.LinkAction;
import com.fenvitor.player.library.gui.util.GuiUtils;

/**
 * an abstract entry on the menu of a station
 *
 */
public abstract class MenuEntry {

    /**
     * the action this row shows; subclasses read it through getAction and may narrow its type
     */
    protected Action action;
    protected GuiUtils guiUtils;
    protected StatisticsManager statisticsManager;
    protected AnalyticsManager analyticsManager;

    public MenuEntry(Action action, GuiUtils guiUtils, StatisticsManager statisticsManager, AnalyticsManager analyticsManager) {
        this.action = action;
        this.guiUtils = guiUtils;
        this.statisticsManager = statisticsManager;
        this.analyticsManager = analyticsManager;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    /**
     * a null action also returns null, because instanceof is false for null
     */
    public static MenuEntry newInstance(Action action, GuiUtils guiUtils, StatisticsManager statisticsManager, AnalyticsManager analyticsManager) {
        if (action instanceof LinkAction) {
            // the cast makes this call resolve to the private LinkAction overload below, not back
            // to this method
            return newInstance((LinkAction) action, guiUtils, statisticsManager, analyticsManager);
        }
        else {
            // this type of entry is not supported
            return null;
        }
    }

    private static MenuLinkEntry newInstance(LinkAction action, GuiUtils guiUtils, StatisticsManager statisticsManager, AnalyticsManager analyticsManager) {
        MenuLinkEntry entry = new MenuLinkEntry(action, guiUtils, statisticsManager, analyticsManager);
        return entry;
    }

    /**
     * fills in a row view that the caller has already inflated; the context is kept for use by any
     * listeners set on the row
     */
    public abstract void customizeView(final Context context, View row);

}
