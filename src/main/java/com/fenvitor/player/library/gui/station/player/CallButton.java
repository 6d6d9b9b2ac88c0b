package com.fenvitor.player.library.gui.station.player;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.gui.util.WordImageView;
import com.google.inject.Inject;

import roboguice.RoboGuice;

/**
 * Call button that passes clicks to the caller's listener, or offers a request dialog when there
 * is no phone number.
 */
public class CallButton extends RelativeLayout implements PlayerItem {

	/**
	 * logging tag
	 */
	@SuppressWarnings("unused")
	private final static String TAG = CallButton.class.getSimpleName();

	/**
	 * ui elements
	 */
	private ImageView callButton;
	private ConfirmDialog requestDialog;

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
	 * Stays false unless the constructor gets a number; the literal string "null" counts as
	 * missing, just like a null reference.
	 */
	private boolean availablePhoneNumber = false;

	/**
	 * Class constructor 
	 * @param context current activity
	 * @param topOpen Top offset of the button in the open stage
	 * @param leftOpen Left offset of the button in the open stage
	 * @param sizeOpen Size of the button in the open stage
	 * @param topClose Top offset of the button in the closed stage
	 * @param leftClose Left offset of the button in the closed stage
	 * @param sizeClose Size of the button in the closed stage
	 * @param phoneNumber Phone number to call; null or "null" marks it as unavailable
	 */
	public CallButton(final Context context, int topOpen, int leftOpen, int sizeOpen, int topClose, 
			int leftClose, int sizeClose, String phoneNumber) {
		super(context);

		RoboGuice.getInjector(context).injectMembersWithoutViews(this);
		// add call button
		availablePhoneNumber = phoneNumber != null && !phoneNumber.equals("null");
		callButton = new WordImageView(context);
		// The icon is chosen once, because the number is only given to the constructor.
		callButton.setImageResource(availablePhoneNumber ? R.drawable.call_button : R.drawable.call_button_unavailable);
		callButton.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(callButton);

		this.topOpen = topOpen;
		this.leftOpen = leftOpen;
		this.sizeOpen = sizeOpen;
		this.topClose = topClose;
		this.leftClose = leftClose;
		this.sizeClose = sizeClose;

		// request call to listen out
		if (!availablePhoneNumber) {
			// The dialog exists only when no number is available, which is the only case in which
			// the click handler shows it.
			requestDialog = new ConfirmDialog(context,
					dataManager.getString(R.string.request_call_to_listen));

			requestDialog.setPositiveButton(dataManager.getString(
					R.string.request_button), new OnClickListener() {

				@Override
				public void onClick(View v) {
					Toast.makeText(context, "Request sent", Toast.LENGTH_SHORT).show();
					requestDialog.dismiss();
				}
			});

			requestDialog.setNegativeButton(dataManager.getString(R.string.cancel),
					new OnClickListener() {

				@Override
				public void onClick(View v) {
					// cancel() rather than dismiss(), so a cancel listener on the dialog also
					// fires before it closes.
					requestDialog.cancel();
				}
			});
		}
	}

	@Override
	public void update(float percent) {
		// Same interpolation as the other player items: percent 0 is closed and 1 is open.
		int left = (int) (leftClose + (leftOpen - leftClose) * percent);
		int top = (int) (topClose + (topOpen - topClose) * percent);
		int size = (int) (sizeClose + (sizeOpen - sizeClose) * percent);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		params.leftMargin = left;
		params.topMargin = top;
		params.height = size;
		params.width = size;
	}


	/**
	 * Sets up click listener and manage interactions with the phone number
	 * @param clickListener click listener to be used when click on the button and available phone number
	 */
	public void setCallClickListener(final OnClickListener clickListener) {
		// Wraps the given listener. Until this is called, clicks on the button do nothing.
		callButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a number, the caller's listener runs. Without one, the request dialog opens
				// instead and the listener is never called.
				if (availablePhoneNumber) {
					clickListener.onClick(v);
				} else {
					requestDialog.show();
				}
			}
		});
	}
}
