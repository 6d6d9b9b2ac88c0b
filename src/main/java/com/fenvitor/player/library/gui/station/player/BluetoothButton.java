package com.fenvitor.player.library.gui.station.player;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.DataManager;
import com.google.inject.Inject;

import roboguice.RoboGuice;

/**
 * Square button that moves and scales between a closed and an open position as the player panel
 * animates.
 */
public class BluetoothButton extends RelativeLayout implements PlayerItem {

	/**
	 * logging tag
	 */
	@SuppressWarnings("unused")
	private final static String TAG = BluetoothButton.class.getSimpleName();

	/**
	 * UI elements
	 */
	private ImageView bluetoothButton;

	/**
	 * Data manager instance
	 */
	@Inject
	DataManager dataManager;

	/**
	 * Dimensions of the items in the open stage
	 */
	private int topOpen;
	private int leftOpen;
	private int sizeOpen;

	/**
	 * Dimensions of the items in the closed stage
	 */
	private int topClose;
	private int leftClose;
	private int sizeClose;

	/**
	 * Class constructor 
	 * @param context current activity
	 * @param topOpen Top offset of the button in the open stage
	 * @param leftOpen Left offset of the button in the open stage
	 * @param sizeOpen Size of the button in the open stage
	 * @param topClose Top offset of the button in the closed stage
	 * @param leftClose Left offset of the button in the closed stage
	 * @param sizeClose Size of the button in the closed stage
	 */
	public BluetoothButton(Context context, int topOpen, int leftOpen, int sizeOpen, 
			int topClose, int leftClose, int sizeClose) {
		super(context);

		// Fills the @Inject fields, so it must run before anything reads dataManager.
		RoboGuice.getInjector(context).injectMembersWithoutViews(this);

		bluetoothButton = new ImageView(context);
		bluetoothButton.setImageResource(R.drawable.bluetooth_ad2p);
		bluetoothButton.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(bluetoothButton);

		this.topOpen = topOpen;
		this.leftOpen = leftOpen;
		this.sizeOpen = sizeOpen;
		this.topClose = topClose;
		this.leftClose = leftClose;
		this.sizeClose = sizeClose;
	}

	@Override
	public void update(float percent) {
		// Linear interpolation: percent 0 gives the closed values and 1 the open ones. Example:
		// leftClose 10, leftOpen 110 and percent 0.25 give 35; the int cast drops any fraction.
		int left = (int) (leftClose + (leftOpen - leftClose) * percent);
		int top = (int) (topClose + (topOpen - topClose) * percent);
		int size = (int) (sizeClose + (sizeOpen - sizeClose) * percent);

		// The view must already sit in a RelativeLayout. Otherwise this cast fails, or the params
		// are null.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		params.leftMargin = left;
		params.topMargin = top;
		params.height = size;
		params.width = size;
	}


	/**
	 * Sets up the click listener of the bluetooth button
	 * @param clickListener click listener to be used when click on the button
	 */
	public void setCallClickListener(final View.OnClickListener clickListener) {
		bluetoothButton.setOnClickListener(clickListener);
	}

	
}
