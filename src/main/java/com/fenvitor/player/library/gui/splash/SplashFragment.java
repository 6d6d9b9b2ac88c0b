/*
 * Shows the splash layout. When DataManager has a latest splash URL, it swaps in the bitmap that
 * GuiUtils loads from that URL. With a null URL or a failed load, the layout's own image stays.
 */
package com.fenvitor.player.library.gui.splash;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.gui.util.GuiUtils;
import com.fenvitor.player.library.gui.util.LoadBitmapListener;
import com.google.inject.Inject;

import roboguice.fragment.provided.RoboFragment;
import roboguice.inject.InjectView;

/**
 * The splash: the latest splash image of the profile, else the bundled one.
 */
public class SplashFragment extends RoboFragment {

    @Inject
    private DataManager dataManager;
    @Inject
    private GuiUtils guiUtils;

    @InjectView(tag = "image_splash")
    private ImageView imageSplash;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.splash_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // RoboFragment's onViewCreated injects the @InjectView fields, so imageSplash is null
        // until this call.
        super.onViewCreated(view, savedInstanceState);
        String splashUrl = dataManager.getLatestSplashUrl();
        if (splashUrl != null) {
            guiUtils.loadBitmapFromUrl(splashUrl, new LoadBitmapListener() {
                @Override
                public void onLoadBitmapSuccess(BitmapDrawable bitmapDrawable) {
                    // Set only on success; the failure callback does nothing, so on failure the
                    // image from the layout stays.
                    imageSplash.setImageDrawable(bitmapDrawable);
                }

                @Override
                public void onLoadBitmapFailed(Exception e) {
                }
            });
        }
    }
}
