/*
 * Records microphone audio to a 3GP file in a folder on external storage, lets the user play it
 * back, and returns the file path to the calling activity on save. Toggle buttons call onRecord
 * and onPlay. The recording and playing flags are then derived from whether mediaRecorder or
 * mediaPlayer is non-null, so a start that fails leaves its flag false. While a flag is true, a
 * runnable on the main-thread handler adds one to recLength each second and shows it. Save,
 * cancel, the back key and onDestroy each end the session through their own cleanup path.
 */
package com.fenvitor.player.library.recording;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.gui.BaseActivity;
import com.fenvitor.player.library.gui.util.TimeUtils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import roboguice.inject.InjectView;

public class SoundRecordingActivity extends BaseActivity{
	private static final String LOG_TAG = "SoundRecordingActivity";
	private static final String DIR_NAME = "/FenviTor";
	private static final String FILE_NAME = "/AudioNow-Record-";
	public static final String RECORD_FILE = "record_file";

	private static String directoryName = null; //for external save
	/**
	 * Static, so it outlives the activity instance; each startRecording sets it anew.
	 */
	private static String fileName = null; //for record name

	@InjectView(tag="record_button")
	private ImageButton recordButton;
	
	@InjectView(tag="play_btn")
	private ImageButton playBtn;
	
	@InjectView(tag="save_btn")
	private ImageButton saveBtn;
	
	@InjectView(tag="cancel_btn")
	private ImageButton cancelBtn;
	
	@InjectView(tag = "timestamp")
	private TextView timeCounter;
	
	@Inject
	private TimeUtils timeUtils;

	private MediaRecorder mediaRecorder = null;
	private MediaPlayer mediaPlayer = null;
	private boolean recording = false;
	private boolean playing = false;
	private File recDir = null; //recordings directory

	/**
	 * Counted in one-second ticks and reset at the start of each recording or playback.
	 */
	private int recLength = 0; //record time
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.sound_recording_activity);
		
		//create directory
		directoryName = Environment.getExternalStorageDirectory().
		      getAbsolutePath() + DIR_NAME;
		
		// mkdir creates only the final folder, so the external storage root has to exist already;
		// startRecording relies on recDir being set here.
		try {
			recDir = new File(directoryName);
			if(!recDir.exists()) {
				recDir.mkdir();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		//set listeners
		recordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onRecord(!recording);
				// Set after onRecord returns, so the ticking runnable, first run a second later on
				// this same thread, already sees the new value; a failed start leaves
				// mediaRecorder null and recording false.
				recording = mediaRecorder != null;
				if(recording) {
					recordButton.setImageResource(R.drawable.rec_stop);
				}
				else {
					recordButton.setImageResource(R.drawable.rec_record);
				}
			}
		});
		playBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onPlay(!playing);
				// Same pattern for playback: a failed prepare goes through onPlay(false), which
				// nulls mediaPlayer, leaving playing false.
				playing = mediaPlayer != null;
			}
		});
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				saveFile();
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				deleteRecordedFile();
			}
		});
	}

	private void onRecord(boolean start) {
		if (start) {
		    startRecording();
		    playBtn.setEnabled(false);
		    saveBtn.setVisibility(View.GONE);//not visible
		    cancelBtn.setVisibility(View.GONE);
		} else {
		    stopRecording();
		    playBtn.setEnabled(true);
		    playBtn.setVisibility(View.VISIBLE);
		    // After a take, the record button is hidden until cancel restores it, so only save or
		    // cancel move on from here.
		    recordButton.setVisibility(View.GONE);
		    saveBtn.setVisibility(View.VISIBLE);
		    cancelBtn.setVisibility(View.VISIBLE);
		}
	}

	private void onPlay(boolean start) {
		if (start) {
		    recordButton.setEnabled(false);
		    playBtn.setImageResource(R.drawable.rec_stop);
		    startPlaying();
		} else {
		    recordButton.setEnabled(true);
		    playBtn.setImageResource(R.drawable.rec_play);
		    stopPlaying();
		}
	}
	
	private void saveFile() {
		Intent data = new Intent();
		data.putExtra(RECORD_FILE, fileName);
		File audioFile = null;
		if(fileName != null && fileName.length() > 0) {
			audioFile = new File(fileName);
		}
		// File.length() is 0 for a missing file, so RESULT_OK and the path go back only when a
		// non-empty recording exists.
		if(audioFile != null && audioFile.length() > 0) {
			setResult(RESULT_OK, data);
		}
		else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
	
	/**
	 * Delete recorded audio
	 */
	private void deleteRecordedFile() {
		try {
			// new File(null) throws NullPointerException, which the catch logs, so cancelling
			// before any recording still resets the controls.
			File file = new File(fileName);
			file.delete();
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}		
		timeCounter.setText(timeUtils.formatTimeFull(0));
		playBtn.setVisibility(View.GONE);
	    recordButton.setVisibility(View.VISIBLE);
		recordButton.setEnabled(true);
		playBtn.setEnabled(false);
	}
	//record playing handling
	private void startPlaying() {
		timeCounter.setText(timeUtils.formatTimeFull(0));//reset timer
		recLength = 0;//reset record length
		// Each playback gets a fresh MediaPlayer, released in stopPlaying.
		mediaPlayer= new MediaPlayer();
		try {
			mediaPlayer.setDataSource(fileName);
			mediaPlayer.prepare();
			mediaPlayer.start();
			// On completion it clears playing, which also ends the ticking runnable, and releases
			// the player.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				public void onCompletion(MediaPlayer mp) {
					playing = false;
					playBtn.setImageResource(R.drawable.rec_play);
					stopPlaying();
				}
			});
			
			handler.postDelayed(new Runnable() {
			    public void run() {
			    	if(playing) {
			    		recLength++;
			    		timeCounter.setText(timeUtils.formatTimeFull(recLength));
			    		handler.postDelayed(this, 1000);
			    	}
			    }
			}, 1000);
		} catch (IOException e) {
		    Log.e(LOG_TAG, "prepare() failed");
		    onPlay(false);
		}
	}

	private void stopPlaying() {
		// Expects a live mediaPlayer; each caller reaches it after startPlaying made one or while
		// playing is true.
		mediaPlayer.release();
		mediaPlayer = null;
	}
	//record recording handling
	private void startRecording() {
	    timeCounter.setText(timeUtils.formatTimeFull(0));//reset timer
	    recLength = 0;//reset record length
	    // The millisecond timestamp keeps each take's file name distinct.
	    fileName = recDir.getAbsolutePath() + FILE_NAME + System.currentTimeMillis()+ ".3gp";

		mediaRecorder = new MediaRecorder();
		// MediaRecorder needs its source and output format set before the output file and encoder,
		// and all of them before prepare(); another order makes the setters throw.
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mediaRecorder.setOutputFile(fileName);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

	    try {
	    	mediaRecorder.prepare();
	    	mediaRecorder.start();
	    	handler.postDelayed(new Runnable() {
			    public void run() {
			    	if(recording) {
			    		recLength++;
			    		timeCounter.setText(timeUtils.formatTimeFull(recLength));
			    		handler.postDelayed(this, 1000);
			    	}
			    }
			}, 1000);
	    } catch (IOException | RuntimeException e) {
	        // On failure the recorder is released and nulled, which the click handler reads as not
	        // recording.
	        Log.e(LOG_TAG, "prepare() failed");
	        mediaRecorder.release();
	        mediaRecorder = null;
	    }
	}

	private void stopRecording() {
		if(mediaRecorder != null) {
		    // Reached only with a recorder that started, since a failed start leaves it null.
		    mediaRecorder.stop();
		    mediaRecorder.release();
		    mediaRecorder = null;
		    playBtn.setEnabled(true);
		    // The record button stays disabled until deleteRecordedFile enables it again.
		    recordButton.setEnabled(false);
		}
	}

	/**
	 * Releases without calling stop(), and deletes the file only while recording is still true.
	 */
	private void cancelRecording() {
		if(mediaRecorder != null) {
		    mediaRecorder.release();
		    mediaRecorder = null;
		}
		if(mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if(recording) {
			deleteRecordedFile();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d(TAG, "dispatchKeyEvent");
		int keyCode = event.getKeyCode();
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back while recording asks first; in any other state the key is handled normally.
			if (keyCode == KeyEvent.KEYCODE_BACK && recording) {
				showCancelDialog();
				return true;
			}
		}
	    return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		// Releases playback if it is still running when the activity goes away.
		if(playing) {
			stopPlaying();
			playing = false;
		}
		super.onDestroy();
	}
	
	//ask before discarding the running recording
	private void showCancelDialog() {
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	// Set dialog message
	builder.setTitle("Cancel recording?");
	// YES releases the recorder and player, deletes the take and closes the screen with no result
	// set.
	builder.setPositiveButton("YES", new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int id) {
			  cancelRecording();
			  finish();
		  }
	  });
	
	// NO only dismisses the dialog, and the recording goes on.
	builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int id) {
	  }
	});
	builder.show();
	}
}
