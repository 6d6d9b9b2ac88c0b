package com.fenvitor.player.library.gui.station.player;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.gui.main.MainActivity;
import com.fenvitor.player.library.gui.util.GuiUtils;
import com.fenvitor.player.library.gui.util.WordImageView;
import com.fenvitor.player.library.player.MediaPlayerClient;

/**
 * Play/pause button with an optional volume indicator, moved and scaled with the panel.
 */
public class PlayButton extends RelativeLayout implements PlayerItem {
	/**
	 * 100% volume maps to this step, the highest one.
	 */
	private static final short VOLUME_THRESOLD = 15;

	/**
	 * ui elements
	 */
	private ImageView playButton;
	private ImageView volumeBar;
	private MediaPlayerClient.Status state;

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
	private float angleUp;
	private float angleDown;
	private int volumePercent;
	private int volumeStep = 0;
	private VolumeChangeListener volumeChangeListener;

	/**
	 * Class constructor 
	 * @param context current activity
	 * @param topOpen Top offset of the play button in the open stage
	 * @param leftOpen Left offset of the play button in the open stage
	 * @param sizeOpen Size of the play button in the open stage
	 * @param topClose Top offset of the play button in the closed stage
	 * @param leftClose Left offset of the play button in the closed stage
	 * @param sizeClose Size of the play button in the closed stage
	 */
	public PlayButton(final Context context, int topOpen, int leftOpen, int sizeOpen, int topClose,
	    int leftClose, int sizeClose) {
		super(context);

		playButton = new WordImageView(context);
		playButton.setImageResource(R.drawable.button_play);
		playButton.setScaleType(ImageView.ScaleType.FIT_XY);
		playButton.setClickable(true);
		addView(playButton);

		// With the flag off, volumeBar stays null and updateVolume must not be called.
		if (getResources().getBoolean(R.bool.cfg_show_volume_on_play_button)) {
			// When the flag is set, the context must be a MainActivity, because the listener is
			// registered with it.
			volumeBar = new ImageView(context);
			volumeBar.setImageResource(R.drawable.volume_10);
			volumeBar.setScaleType(ImageView.ScaleType.FIT_XY);
			addView(volumeBar);
			// init first volume
			updateVolume(GuiUtils.getMediaVolumePercent(context));

			// add listener to adjust volume
			volumeChangeListener = new VolumeChangeListener() {

				@Override
				public void onVolumeChange() {
					int vol = GuiUtils.getMediaVolumePercent(context);
					updateVolume(vol);
				}
			};
			((MainActivity) context).addVolumeChangeListener(volumeChangeListener);
		}
		this.topOpen = topOpen;
		this.leftOpen = leftOpen;
		this.sizeOpen = sizeOpen;
		this.topClose = topClose;
		this.leftClose = leftClose;
		this.sizeClose = sizeClose;
	}

	/* (non-Javadoc)
	 * @see com.fenvitor.player.library.gui.station.player.PlayerItem#update(float)
	 */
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

	public void updateVolume(int volumePercent) {
		this.volumePercent = volumePercent;

		// Steps are recomputed only while the previous step is at most VOLUME_THRESOLD.
		if (volumeStep <= VOLUME_THRESOLD) {
			// Maps 0..100 percent to steps 0..15. Example: 50% gives 7.5, which rounds to 8 and
			// selects drawable volume_8.
			volumeStep =  Math.round((float) volumePercent / 6.6666667f);
			// Looked up by name; getIdentifier returns 0 when no drawable of that name exists.
			int volResId = getContext().getResources().getIdentifier(
					"volume_" + volumeStep, "drawable",
					getContext().getApplicationContext().getPackageName());
			volumeBar.setImageResource(volResId);
		}
	}

	/**
	 * Sets the click listener of the play button
	 * @param clickListener listener called when the play button is clicked
	 */
	public void setOnPlayClickListener(View.OnClickListener clickListener) {
		playButton.setOnClickListener(clickListener);
	}

	/**
	 * Change the player UI state and the play button icons
	 * @param playerState the new player status
	 */
	public void setState(MediaPlayerClient.Status playerState) {
		switch (playerState) {
			// Loading shows the pause icon just like playing; getState still tells the two apart.
			case LOAD:
			case PLAY:
				playButton.setImageResource(R.drawable.button_pause);
				break;
			case PAUSE:
			case STOP:
				playButton.setImageResource(R.drawable.button_play);
				break;
			default:
				break;
		}
		// state stays null until setState is first called.
		state = playerState;
	}

	public MediaPlayerClient.Status getState() {
		return state;
	}

	public interface VolumeChangeListener {
		public void onVolumeChange();
	}
}
