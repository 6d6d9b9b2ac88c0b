/*
 * Binds a LinkAction to a menu row. It shows the link sub-view, sets its name, loads its icon
 * asynchronously and gives press feedback. A notification badge is shown while the action is
 * highlighted and not yet marked visited in GuiUtils, and tapping the row clears the badge and
 * records the visit. The click then branches on the link type to a browser, a dialog, a phone
 * call, an email, a Twitter page or a poll activity, and every click of any type is logged to
 * statistics and analytics.
 */
package com.fenvitor.player.library.gui.station;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.AnalyticsManager;
import com.fenvitor.player.library.data.manager.StatisticsManager;
import com.fenvitor.player.library.data.model.Action;
import com.fenvitor.player.library.data.model.LinkAction;
import com.fenvitor.player.library.gui.FlashPollActivity;
import com.fenvitor.player.library.gui.main.MainActivity;
import com.fenvitor.player.library.gui.util.Actions;
import com.fenvitor.player.library.gui.util.GuiUtils;
import com.fenvitor.player.library.gui.util.LoadBitmapListener;
import com.fenvitor.player.library.ireport.IRDialog;
import com.fenvitor.player.library.rss.RssDialog;
import com.fenvitor.player.library.sip.SipDialog;

import roboguice.activity.RoboActivity;
import roboguice.fragment.provided.RoboDialogFragment;

/**
 * a link on the menu of a station
 *
 */
public class MenuLinkEntry extends MenuEntry {

    public MenuLinkEntry(Action action, GuiUtils guiUtils, StatisticsManager statisticsManager, AnalyticsManager analyticsManager) {
        super(action, guiUtils, statisticsManager, analyticsManager);
    }

    @Override
    public LinkAction getAction() {
        // the cast holds when the entry comes from MenuEntry.newInstance, which builds this class
        // only for a LinkAction; if the public constructor is given another Action type, this line
        // throws ClassCastException
        return (LinkAction)super.getAction();
    }

    @Override
    public void customizeView(final Context context, View row) {
        final LinkAction action = getAction();
        // the link container inside the row is made visible explicitly; the other views are looked
        // up inside it, not in the row
        View view = row.findViewById(R.id.view_link);
        view.setVisibility(View.VISIBLE);

        TextView tvName = (TextView) view.findViewById(R.id.text_name);
        final ImageView ivIcon = (ImageView) view.findViewById(R.id.image_icon);
        tvName.setText(getAction().getName());

        // the icon arrives through a callback, so the image view is filled in after this method
        // has returned
        guiUtils.loadBitmapFromUrl(getAction().getImageUrl(), new LoadBitmapListener() {

            @Override
            public void onLoadBitmapSuccess(BitmapDrawable bitmapDrawable) {
                ivIcon.setImageDrawable(bitmapDrawable);
            }

            // load failures are ignored and the icon keeps whatever drawable the view already had
            @Override
            public void onLoadBitmapFailed(Exception exception) {

            }
        });

        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // down and move paint the pressed color, while up, cancel and any other event
                // restore transparency
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    view.setBackgroundColor(context.getResources().getColor(R.color.menu_item_bg_press));
                }
                else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
                // returning false leaves the event unconsumed, so the click listener below still
                // fires
                return false;
            }
        });

        final ImageView imageNotification = (ImageView) view.findViewById(R.id.image_notification);
        // the badge shows only if the action is highlighted and the station uid, highlight and url
        // triple has not been marked visited
        if (action.isHighlight() && !guiUtils.isActionVisited(action.getStation().getUid(), action.getHighlight(), action.getUrl())) {
            imageNotification.setVisibility(View.VISIBLE);
        }
        else {
            imageNotification.setVisibility(View.GONE);
        }

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // the badge's visibility decides whether a visit still needs recording, so the
                // visit is written once per shown badge
                if (imageNotification.getVisibility() == View.VISIBLE) {
                    imageNotification.setVisibility(View.GONE);
                    guiUtils.setActionVisited(action.getStation().getUid(), action.getHighlight(), action.getUrl());
                }
                // types that match no branch skip straight to the logging at the end
                if (action.getType() == LinkAction.Types.WEB) {
                    Actions.invokeSystemBrowser(context, action.getUrl());
                }
                else if (action.getType() == LinkAction.Types.SIP) {
                    ((MainActivity)context).closeDrawers();
                    // drawers close before the dialog shows; the context must be both a
                    // MainActivity and a RoboActivity
                    RoboDialogFragment sipDialog = SipDialog.newInstance(action.getParam());
                    FragmentManager fragmentManager = ((RoboActivity)context).getFragmentManager();
                    sipDialog.show(fragmentManager, "sipDialog");
                }
                else if (action.getType() == LinkAction.Types.IREPORT) {
                    ((MainActivity)context).closeDrawers();
                    RoboDialogFragment ireportDialog = IRDialog.newInstance(action.getParam());
                    FragmentManager fragmentManager = ((RoboActivity)context).getFragmentManager();
                    ireportDialog.show(fragmentManager, "ireportDialog");
                }
                else if (action.getType() == LinkAction.Types.DIAL) {
                    // for DIAL and MAILTO the param, not the url, holds the number or address
                    Actions.callPhoneNumber(context, action.getParam());
                }
                else if (action.getType() == LinkAction.Types.MAILTO) {
                    Actions.sendEmail(context, action.getParam());
                }
                else if (action.getType() == LinkAction.Types.TWITTER) {
                    ((MainActivity)context).openTwitterPage(action.getParam());
                }
                else if (action.getType() == LinkAction.Types.RSS) {
                    ((MainActivity)context).closeDrawers();
                    RoboDialogFragment rssDialog = RssDialog.newInstance(action.getParam());
                    FragmentManager fragmentManager = ((RoboActivity)context).getFragmentManager();
                    rssDialog.show(fragmentManager, "rssDialog");
                }
                else if (action.getType() == LinkAction.Types.POLL) {
                    // the poll activity gets the action url under the "poll_url" extra
                    Intent intent = new Intent(context, FlashPollActivity.class);
                    intent.putExtra("poll_url", action.getUrl());
                    context.startActivity(intent);
                }
                // runs after the type branch on every click, including types that matched no
                // branch
                statisticsManager.writeActionEventSocial(action.getName(), action.getStation().getId());
                analyticsManager.eventSocial(action);
            }
        });
    }
}
