/*
 * Station screen variant that adds a media volume seek bar and a clickable logo to the base
 * StationFragment and sets its own layout for the circle of icons. The bar shows volume as a
 * percent. It is set from GuiUtils when the view is created and whenever MainActivity reports a
 * volume change, and user drags write it back to the music stream, scaled to the stream's maximum.
 * Stream status updates are passed on to the navigation fragment when that fragment is a
 * StreamSelectorFragment.
 */
package com.fenvitor.player.library.gui.station;

import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.fenvitor.player.library.data.model.Entry;
import com.fenvitor.player.library.gui.main.MainActivity;
import com.fenvitor.player.library.gui.main.navigation.INavigationFragment;
import com.fenvitor.player.library.gui.main.navigation.StreamSelectorFragment;
import com.fenvitor.player.library.gui.station.player.PlayButton;
import com.fenvitor.player.library.gui.util.GuiUtils;
import com.fenvitor.player.library.gui.util.WebActivity;
import com.fenvitor.player.rfa.R;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class StationFragmentVOA extends StationFragment {

    @Inject
    private AudioManager audioManager;

    @InjectView(tag = "volume")
    private SeekBar volumeBar;

    private ImageView imageLogo;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");
        // first sync of the bar with the current media volume
        updateVolume(GuiUtils.getMediaVolumePercent(getActivity()));

        PlayButton.VolumeChangeListener volumeChangeListener =  new PlayButton.VolumeChangeListener() {
            @Override
            public void onVolumeChange() {
                // the listener lives on the activity and can fire after this fragment is detached,
                // when getActivity would return null
                if (isAdded()) {
                    int vol = GuiUtils.getMediaVolumePercent(getActivity());
                    updateVolume(vol);
                }
            }
        };

        ((MainActivity) getActivity()).addVolumeChangeListener(volumeChangeListener);


        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // maps percent to stream steps with multiplication first, so integer division
                    // loses little; e.g. max 15 and progress 50 give 750 / 100 = 7; flag 0 shows
                    // no system volume UI
                    int value = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * progress / 100;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // repeats the same percent-to-step mapping at the final position when the drag
                // ends
                int value = seekBar.getProgress() * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
            }
        });

        imageLogo = (ImageView) view.findViewById(R.id.image_logo);
        imageLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick");
                // stationFull comes from the base class; the station's name and name URL are
                // handed to WebActivity
                String url = stationFull.getNameUrl();
                String name = stationFull.getName();
                WebActivity.openUrl(getActivity(),name, url);
            }
        });
    }

    public void updateVolume(int value) {
        volumeBar.setProgress(value);
    }

    @Override
    protected void computeIconsAngle() {
        // radius is a third of the screen width, e.g. 1080 px gives 360; the angles are radians
        // placed in mirror pairs around pi/2: 165° and 15°, 120° and 60°
        circleRadius =  (int) (metrics.widthPixels/3.0);
        angleOffset = 0;
        fbAngle =  5*pi/6 + pi/12;
        twAngle = 2*pi/3;
        goAngle = pi/3;
        othAngle = pi/6 - pi/12;
    }

    @Override
    public void updateStreamStatus(Entry entry) {
        // the base class handles the entry first, then the same entry is forwarded to the stream
        // selector, if that is the navigation fragment shown
        super.updateStreamStatus(entry);

        if (getActivity() != null){
            INavigationFragment frag = ((MainActivity) getActivity()).getNavigationFragment();
            if (frag instanceof StreamSelectorFragment) {
                ((StreamSelectorFragment) frag).updateStreamStatus(entry);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

    }

    @Override
    public void onHiddenChanged(boolean h) {
        super.onHiddenChanged(h);
        // h is false when the fragment becomes visible again; that case is only logged
        if (!h){
            Log.d(TAG, "visible");

        }
    }
}
