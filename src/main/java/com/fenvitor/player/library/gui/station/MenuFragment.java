/*
 * Side-menu fragment that lists the actions of one station, whose id is passed in through
 * newInstance. Once the view exists it wires the settings, back and logo buttons and fills the
 * list from DataManager's current station. It then registers for station updates so that each
 * update rebuilds the list adapter, and it removes that registration in onDestroyView. The
 * settings button label is read from DataManager when the view is created and again on every
 * resume.
 */
package com.fenvitor.player.library.gui.station;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.manager.listener.StationUpdateListener;
import com.fenvitor.player.library.data.model.StationFull;
import com.fenvitor.player.library.gui.BaseFragment;
import com.fenvitor.player.library.gui.main.MainActivity;
import com.fenvitor.player.library.gui.main.SettingsActivity;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

/**
 * the menu fragment to be set in the side menu
 *
 */
public class MenuFragment extends BaseFragment implements StationUpdateListener {

    /**
     * argument key written by newInstance and read back in onViewCreated and stationUpdated
     */
    private static final String KEY_ID = "id";

    @InjectView(tag = "back_btn")
    private ImageButton backBtn;

    @InjectView(tag = "list")
    private ListView list;

    @InjectView(tag = "settings_button")
    private Button settingsButton;

    @InjectView(tag = "logo_btn")
    private View logoBtn;

    @Inject
    private DataManager dataManager;

    /**
     * the id is stored in the fragment arguments rather than a field, so it is still there when
     * Android recreates the fragment
     */
    public static MenuFragment newInstance(String id) {
        MenuFragment fragment = new MenuFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_ID, id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.station_menu_fragment, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // started from the host activity with its request code, so the result goes to the
                // activity's onActivityResult, not to this fragment
                getActivity().startActivityForResult(new Intent(getActivity(), SettingsActivity.class), MainActivity.RC_SET_LANGUAGE);
            }
        });

        // back and logo clicks both just close the drawers; the cast requires the host to be a
        // MainActivity
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).closeDrawers();
            }
        });

        logoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).closeDrawers();
            }
        });

        // loads the current station before registering, so the list has content even if no update
        // ever arrives
        onLoadStationSuccess(dataManager.getStation(getArguments().getString(KEY_ID)));
        dataManager.registerForStationUpdates(this);
        setTexts();
    }


    /**
     * null stations, null action lists and a detached fragment are ignored; otherwise a new
     * MenuAdapter replaces the whole list content on every call
     */
    public void onLoadStationSuccess(StationFull stationFull) {
        if (stationFull != null && stationFull.getActions() != null && getActivity() != null) {
            list.setAdapter(new MenuAdapter(getActivity(), stationFull.getActions()));
        }
    }

    @Override
    public void stationUpdated() {
        // re-reads the station by id instead of receiving it, because the listener callback
        // carries no data
        onLoadStationSuccess(dataManager.getStation(getArguments().getString(KEY_ID)));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // pairs with the registration in onViewCreated so updates stop once the views are released
        dataManager.unregisterFromStationUpdates(this);
    }

    /**
     * also called from onResume, so the label follows any change in what DataManager returns for
     * the string, such as after coming back from the settings screen
     */
    private void setTexts() {

        if (settingsButton != null) {
            settingsButton.setText(dataManager.getString(R.string.title_settings));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTexts();
    }

}
