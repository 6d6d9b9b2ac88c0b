/*
 * A full-screen dialog fragment for writing a report: free text, email, phone and at most one
 * attached picture, audio recording or video, which it posts to a URL built for the current
 * station. The draft lives in SharedPreferences. The text fields save on every edit and attachment
 * paths are saved as results arrive, so onViewCreated can restore the draft each time the dialog
 * opens. Media buttons launch other activities for a result. onActivityResult then saves the
 * upload path, builds a masked square preview in internal storage and calls setMediaType, which
 * locks the other media buttons. Send reads the draft back from prefs and posts it on a worker
 * thread. On success it clears the text and attachment, then fades the dialog out.
 */
package com.fenvitor.player.library.ireport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.data.cache.UploadManager;
import com.fenvitor.player.library.data.manager.DataManager;
import com.fenvitor.player.library.data.manager.ServerApi;
import com.fenvitor.player.library.gui.main.MainActivity;
import com.fenvitor.player.library.recording.SoundRecordingActivity;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import roboguice.fragment.provided.RoboDialogFragment;
import roboguice.inject.InjectView;

public class IRDialog extends RoboDialogFragment {
    /**
     * Media type codes stored under PREFS_MEDIA_TYPE and switched on by setMediaType. NO_MEDIA is
     * also the default read when no type has been stored.
     */
    private static final int NO_MEDIA = -1;
    private static final int MEDIA_PICTURE = 1;
    private static final int MEDIA_AUDIO = 2;
    private static final int MEDIA_VIDEO = 3;

    private static final int CAPTURE_AUDIO_ACTIVITY_REQUEST_CODE = 200;
    /**
     * Request code for the video chooser. onActivityResult checks it in its last branch, after the
     * two codes taken from MainActivity.
     */
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;

    // Media file type
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Filled by RoboGuice injection. prefs holds the whole draft, and every handler below reads
     * and writes through it.
     */
    @Inject
    private SharedPreferences prefs;
    @Inject
    private DataManager dataManager;
    @Inject
    private Context context;
    @Inject
    private ServerApi serverApi;
    @Inject
    private UploadManager upload;
    /**
     * View fields are looked up by tag in the inflated layout by RoboGuice, so they can only be
     * used from onViewCreated onward.
     */
    @InjectView(tag = "ir_parent_layout") RelativeLayout parentLayout;

    @InjectView(tag = "user_text") private EditText userText;
    @InjectView(tag = "user_email") private EditText userEmail;
    @InjectView(tag = "user_phone") private EditText userPhone;

    @InjectView(tag = "photo_btn")
    private ImageButton photoBtn;
    @InjectView(tag = "capture_audio")
    private ImageButton audioBtn;
    @InjectView(tag = "capture_video")
    private ImageButton videoBtn;

    @InjectView(tag = "delete_btn")
    private ImageButton deletePhotoBtn;
    @InjectView(tag = "capture_audio_delete")
    private ImageButton deleteAudioBtn;
    @InjectView(tag = "capture_video_delete")
    private ImageButton deleteVideoBtn;

    @InjectView(tag = "send_btn")
    private ImageButton sendBtn;

    /**
     * Target file of a camera video capture. It is set when the video chooser opens and read back
     * when the result arrives without a data Uri.
     */
    private Uri videoUri;

    /**
     * Edge length in pixels of the square previews: 72dp converted with the display metrics, so a
     * density of 2.0 gives 144. It is set in initDialog and read by the picture thread.
     */
    private int px;
    /**
     * Intermediate bitmap written by the picture thread. It is recycled once the thumbnail has
     * been scaled from it.
     */
    private Bitmap uploadFile;
    /**
     * Alpha mask composited over each preview with DST_IN. It is decoded in initDialog, before any
     * media result can arrive.
     */
    private Bitmap maskImage;
    private Bitmap thumb;

    /**
     * Window background whose alpha animateDialog moves between 0 and 255. It starts fully
     * transparent.
     */
    private Drawable windowBackground;

    /**
     * mCameraDir is the public DCIM/Camera folder the camera writes photos to. mInternalDir is the
     * app files folder that holds the fixed-name preview and resized upload copy.
     */
    private File mCameraDir = null, mInternalDir = null;
    /**
     * Preference keys for the draft. PHOTO_PATH is the picked source image and THUMB_PATH the
     * masked preview. UPLOAD_PATH is the file actually posted: the resized JPEG for pictures, or
     * the recording or video file itself.
     */
    private String PREFS_IR_PHOTO_PATH = "ireport.photopath";
    private String PREFS_IR_THUMB_PATH = "ireport.thumbpath";
    private String PREFS_IR_UPLOAD_PATH = "ireport.uploadpath";
    private String PREFS_IR_TEXT = "ireport.text";
    private String PREFS_IR_EMAIL = "ireport.email";
    private String PREFS_IR_PHONE = "ireport.phone";
    private String PREFS_MEDIA_TYPE = "ireport.mediatype";

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment. Worker threads post their view updates through it.
     */
    private Handler handler = new Handler();
    /**
     * Output path handed to the camera intent, kept because a camera result usually carries no
     * data Uri to recover it from.
     */
    private String mCameraImagePath = null;

    /**
     * Pictures are scaled to fit inside 1600 by 1600 and saved as JPEG at quality 70 before
     * upload.
     */
    private int UPLOAD_IMAGE_MAX_WIDTH = 1600;
    private int UPLOAD_IMAGE_MAX_HEIGHT = 1600;
    private int UPLOAD_IMAGE_QUALITY = 70;

    protected final String TAG = getClass().getSimpleName();


    /**
     * Stores param in the arguments bundle under PARAM, so it is kept if the fragment is
     * recreated.
     */
    public static IRDialog newInstance(String param) {
        IRDialog irDialog = new IRDialog();

        Bundle args = new Bundle();
        args.putString("PARAM", param);

        irDialog.setArguments(args);
        return irDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses a full-screen black theme with no title. initDialog later replaces the window
        // background with a transparent colour.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ireport_dialog, container);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // The account email and phone are seeded only when the key is missing. After that,
        // whatever the user typed wins, even an empty string, because contains then returns true.
        if (!prefs.contains(PREFS_IR_EMAIL)) {
            prefs.edit().putString(PREFS_IR_EMAIL, getDefaultEmail()).apply();
        }
        if (!prefs.contains(PREFS_IR_PHONE)) {
            prefs.edit().putString(PREFS_IR_PHONE, getDefaultPhone()).apply();
        }
        // initDialog reads the injected views and the defaults just written, so it has to run
        // after both.
        initDialog();
        // The back key is routed through closeDialog so the dialog fades out instead of vanishing;
        // returning true consumes the key.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                Log.d("KEY", "" + keyCode);
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    closeDialog();
                    return true;
                }
                return false;
            }
        });
        // Fades the background in from alpha 0 to 255 over 500 ms.
        animateDialog(false);

    }


    private void initDialog() {
        // Sets up the transparent window and the storage folders, restores the draft into the
        // views, and wires every button listener.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        windowBackground = new ColorDrawable(getResources().getColor(R.color.share_dialog_bg));
        windowBackground.setAlpha(0);
        getDialog().getWindow().setBackgroundDrawable(windowBackground);

        // A failure to create the camera folder is only logged, so a later camera capture into it
        // can fail.
        File rootsd = Environment.getExternalStorageDirectory();
        mCameraDir = new File(rootsd.getAbsolutePath() + "/DCIM/Camera");
        if(!mCameraDir.exists()) {
            if (!mCameraDir.mkdirs()) {
                Log.e(TAG, "Error creating sdcard folder");
            }
        }

        mInternalDir = context.getFilesDir();
        if(!mInternalDir.exists()) {
            if (!mInternalDir.mkdirs()) {
                Log.e(TAG, "Error creating local folder");
            }
        }

        Log.d(TAG, "Picture storage path:" + mCameraDir.getAbsolutePath()
                + " internal path:" + mInternalDir.getAbsolutePath());

        // Each watcher writes the field to prefs after every change, keeping prefs equal to what
        // is on screen. Send relies on this, since it reads prefs and not the views.
        userText.setText(prefs.getString(PREFS_IR_TEXT, ""));
        userText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
              prefs.edit().putString(PREFS_IR_TEXT, editable.toString()).apply();
            }
        });

        userEmail.setText(prefs.getString(PREFS_IR_EMAIL, getDefaultEmail()));
        userEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                prefs.edit().putString(PREFS_IR_EMAIL, editable.toString()).apply();
            }
        });

        userPhone.setText(prefs.getString(PREFS_IR_PHONE, getDefaultPhone()));
        userPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                prefs.edit().putString(PREFS_IR_PHONE, editable.toString()).apply();
            }
        });

        // The keyboard's send action on the text field runs the same code as tapping the send
        // button.
        userText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendBtn.performClick();
                    return true;
                }
                return false;
            }
        });


        // check for preview image and set it inside
        int type = prefs.getInt(PREFS_MEDIA_TYPE, NO_MEDIA);
        // Only pictures and videos have a stored preview file; audio always shows the fixed
        // audio_done image. setMediaType(type) then re-locks the other buttons, and for NO_MEDIA
        // it also drops any stale stored paths.
        String imagePath = prefs.getString(PREFS_IR_THUMB_PATH, null);
        if (imagePath != null) {
            switch (type) {
                case MEDIA_PICTURE:
                    Bitmap bm = BitmapFactory.decodeFile(imagePath);
                    photoBtn.setImageBitmap(bm);
                    deletePhotoBtn.setVisibility(View.VISIBLE);
                    break;
                case MEDIA_VIDEO:
                    videoBtn.setImageBitmap(BitmapFactory.decodeFile(imagePath));
                    deleteVideoBtn.setVisibility(View.VISIBLE);
                    break;
            }
        }
        if (type == MEDIA_AUDIO ) {
            audioBtn.setImageResource(R.drawable.audio_done);
            deleteAudioBtn.setVisibility(View.VISIBLE);
        }
        setMediaType(type);
        photoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Open dialog which allows to take a picture or select one
                long timeStamp = System.currentTimeMillis();
                // The camera output is named after the current milliseconds in DCIM/Camera. The
                // gallery pick is the chooser's main intent and the camera is offered as an extra
                // choice through EXTRA_INITIAL_INTENTS.
                String pathImage = mCameraDir.getAbsolutePath() + "/" + timeStamp + ".jpg";
                Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                camIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(pathImage)));
                mCameraImagePath = pathImage;
                Log.d(TAG, "For photo, path is:" + pathImage);

                Intent galleryIntent = new Intent();
                galleryIntent.setType("image/*");
                galleryIntent.setAction(Intent.ACTION_PICK);

                Intent chooser = Intent.createChooser(galleryIntent,
                        getResources().getString(R.string.ir_photo));
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camIntent});
                startActivityForResult(chooser, MainActivity.RC_IREPORT_PHOTO);
            }
        });

        // Same chooser pattern as the photo button. EXTRA_VIDEO_QUALITY 1 asks the camera for high
        // quality, and a fresh output Uri is created on every tap.
        videoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent galleryIntent = new Intent();
                galleryIntent.setType("video/*");
                galleryIntent.setAction(Intent.ACTION_PICK);
                Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                videoUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);
                videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
                videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                Intent chooser = Intent.createChooser(galleryIntent,
                        getResources().getString(R.string.ir_photo));
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {videoIntent});
                startActivityForResult(chooser, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
            }
        });

        audioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeSoundRecording();
            }
        });

        // Each delete button restores the default icon and calls setMediaType(NO_MEDIA), which
        // unlocks all media buttons and removes the stored paths. The files on disk are left in
        // place.
        deletePhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePhotoBtn.setVisibility(View.GONE);
                photoBtn.setImageResource(R.drawable.ireport_photo_btn);
                setMediaType(NO_MEDIA);
            }
        });
        deleteVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteVideoBtn.setVisibility(View.GONE);
                videoBtn.setImageResource(R.drawable.ireport_video_btn);
                setMediaType(NO_MEDIA);
            }
        });

        deleteAudioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAudioBtn.setVisibility(View.GONE);
                audioBtn.setImageResource(R.drawable.ireport_audio_btn);
                setMediaType(NO_MEDIA);
            }
        });

        // The mask and px are set here, while the dialog is being built, so both exist before any
        // media result is handled.
        maskImage = BitmapFactory.decodeResource(getActivity().getResources(),
            R.drawable.ireport_mask);
        px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72,
                getActivity().getResources().getDisplayMetrics());

        // Blank email or phone, even if only whitespace, is sent as null. Nothing happens unless
        // there is non-empty text or a stored upload path.
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String text = prefs.getString(PREFS_IR_TEXT, null);
                String tempEmail = prefs.getString(PREFS_IR_EMAIL, null);
                String tempPhone = prefs.getString(PREFS_IR_PHONE, null);
                final String uploadPath = prefs.getString(PREFS_IR_UPLOAD_PATH, null);

                if (tempEmail != null && tempEmail.trim().isEmpty()) {
                    tempEmail = null;
                }
                if (tempPhone != null && tempPhone.trim().isEmpty()) {
                    tempPhone = null;
                }
                final String email = tempEmail;
                final String phone = tempPhone;

                Log.d(TAG, "Text:"+text+" Picture:"+uploadPath);

                if ((text != null && !text.isEmpty()) || uploadPath != null) {
                    // Casts the host activity to MainActivity to get the current station id, so
                    // the dialog must be hosted by MainActivity.
                    final String stationId = ((MainActivity)getActivity()).getCurrentStation();
                    Log.d(TAG, "StationId:" + stationId +
                            " Url:"+serverApi.getIRURL(stationId));

                    // An indeterminate progress dialog covers the screen until the worker thread
                    // posts its result back.
                    final ProgressDialog progDialog = ProgressDialog.show(getActivity(),
                            getActivity().getResources().getString(R.string.app_name),
                            getActivity().getResources().getString(R.string.sip_waiting),
                            true);
                    // The HTTP post runs off the main thread. Its boolean result is posted back to
                    // handler so the views and dialogs are touched on the UI thread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final boolean res = upload.postiReportData(serverApi.getIRURL(stationId),
                                    text, email, phone, uploadPath);
                            Log.d(TAG, "HTTP Post ready.");

                            handler.post(new Runnable() {
                                public void run() {
                                    progDialog.dismiss();
                                    // The toast is skipped once the fragment is detached, but the
                                    // cleanup below still runs on success.
                                    if (!isDetached() && getActivity() != null) {
                                        Toast.makeText(getActivity(), res ? R.string.share_success : R.string.share_failed, Toast.LENGTH_SHORT).show();
                                    }
                                    if (!res) {
                                        return;
                                    }

                                    // On success the text is set to an empty string, and the
                                    // attachment paths and media type are cleared. Email and phone
                                    // stay saved for the next report.
                                    prefs.edit().putString(PREFS_IR_TEXT, "").apply();
                                    prefs.edit().remove(PREFS_IR_PHOTO_PATH).commit();
                                    prefs.edit().remove(PREFS_IR_UPLOAD_PATH).commit();
                                    prefs.edit().remove(PREFS_IR_THUMB_PATH).commit();
                                    setMediaType(NO_MEDIA);
                                    deletePhotoBtn.setVisibility(View.GONE);
                                    photoBtn.setImageResource(R.drawable.ireport_photo_btn);
                                    if (res) {
                                        closeDialog();
                                    }
                                }
                            });
                        }
                    });
                    thread.start();
                }
            }
        });

    }

    /**
     * Opens the recorder. Its result comes back under RC_RECORD_AUDIO with the file path in the
     * RECORD_FILE extra.
     */
    private void takeSoundRecording(){
        Intent i = new Intent(getActivity(), SoundRecordingActivity.class);
        startActivityForResult(i, MainActivity.RC_RECORD_AUDIO);
    }

    /**
     * Launches the camera directly with no gallery choice. It uses the same request code, so the
     * video branch of onActivityResult handles its result.
     */
    private void takeVideoWithCamera () {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        videoUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

        startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
    }

    /** Create a file Uri for saving an video */
    private Uri getOutputMediaFileUri(int type){
        // Wraps getOutputMediaFile as a file Uri for the EXTRA_OUTPUT extra.
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /** Create a File for saving an video */
    private File getOutputMediaFile(int type){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "MyCameraVideo");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // If the folder cannot be created, the user is told by a toast and null is returned
            // instead of a file.
            if (! mediaStorageDir.mkdirs()){
                Toast.makeText(getActivity(), "Failed to create directory MyCameraVideo.", Toast.LENGTH_LONG).show();
                Log.d("MyCameraVideo", "Failed to create directory MyCameraVideo.");
                return null;
            }
        }

        // Create a media file name
        Date date = new Date();
        // The name is VID_ plus the local time to the second in yyyyMMdd_HHmmss form, then .mp4.
        // Two captures within the same second get the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(date.getTime());
        File mediaFile;
        // Only the video type gets a file; any other type yields null.
        if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, final Intent data) {
        // Handles audio, picture and video results in that order. Results with another request
        // code or a code other than RESULT_OK are ignored.
        if (requestCode == MainActivity.RC_RECORD_AUDIO && responseCode == Activity.RESULT_OK) {
            makeToast("Sound recorded:" + data.getStringExtra(SoundRecordingActivity.RECORD_FILE));
            String audioPath = data.getStringExtra(SoundRecordingActivity.RECORD_FILE);
            // todo generate preview;
            if (audioPath != null && audioPath.length() != 0) {
                // An audio recording is uploaded as is and has no generated preview, only the
                // audio_done icon.
                setMediaType(MEDIA_AUDIO);
                prefs.edit().putString(PREFS_IR_UPLOAD_PATH, audioPath).commit();
                audioBtn.setImageResource(R.drawable.audio_done);
            }

        } else if (requestCode == MainActivity.RC_IREPORT_PHOTO && responseCode == Activity.RESULT_OK) {
            Log.d(TAG, "IR photo response:" + responseCode);
            String pathImage;
            // A camera capture usually returns no data Uri, so the remembered output path is used.
            // A gallery pick returns a content Uri, which getImagePath resolves to a file path.
            if (data == null || data.getData() == null) {
                Log.d(TAG, "Image from camera.");
                pathImage = mCameraImagePath;
            } else {
                Log.d(TAG, "Image from documents:" + data.getData());
                pathImage = getImagePath(data.getData());
            }
            if (pathImage != null && pathImage.length() != 0) {
                prefs.edit().putString(PREFS_IR_PHOTO_PATH, pathImage).commit();

                // Fixed file names mean each new picture or video overwrites the previous preview
                // and upload copy, matching the single-attachment rule.
                final String pathThumb = mInternalDir.getAbsolutePath() + "/ir-thumb.png";
                prefs.edit().putString(PREFS_IR_THUMB_PATH, pathThumb).commit();
                final String pathResized = mInternalDir.getAbsolutePath() + "/ir-upload.jpg";
                prefs.edit().putString(PREFS_IR_UPLOAD_PATH, pathResized).commit();

                final String sourcePath = pathImage;
                // Decoding, scaling and compositing a full-size photo run on a worker thread. Only
                // the final view updates go back through handler.
                Thread processImage = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // resize image under max res
                            Bitmap bmp = BitmapFactory.decodeFile(sourcePath);
                            // Fits the photo into the upload bounds with its aspect ratio kept.
                            // For example, 4000x3000 becomes 1600x1200.
                            uploadFile = resizeImageProportional(bmp,
                                    UPLOAD_IMAGE_MAX_WIDTH,
                                    UPLOAD_IMAGE_MAX_HEIGHT);
                            saveBitmap2JPGFile(uploadFile, pathResized, UPLOAD_IMAGE_QUALITY);

                            Log.d(TAG, "Upload image size:"
                                    + uploadFile.getWidth()
                                    + "x" + uploadFile.getHeight());

                            bmp.recycle(); // free bitmap

                            // resize image for perfect square, based on smallest side
                            Log.d(TAG, "px:" + px);
                            // Scales the longer side so the shorter side ends up equal to px. With
                            // px 144 and a 1600x1200 image, thumb_size is 144*1600/1200 = 192, and
                            // resizeImageProportional gives 192x144.
                            int thumb_size;
                            // if height is smaller
                            if (uploadFile.getHeight() < uploadFile.getWidth()) {
                                // scale the size to the one pixel size applied on
                                thumb_size = px * uploadFile.getWidth() / uploadFile.getHeight();
                            } else { // width is smaller
                                // scale the size to the one pixel size applied on
                                thumb_size = px * uploadFile.getHeight() / uploadFile.getWidth();
                            }
                            // resize proportionally into a square
                            thumb = resizeImageProportional(uploadFile, thumb_size, thumb_size);
                            // Recycled only after the thumbnail was made from it, since thumb is
                            // scaled from this bitmap.
                            uploadFile.recycle(); // clean memory
                            Log.d(TAG, "thumb size:" + thumb_size + " img:" + thumb.getWidth() + "x" + thumb.getHeight());

                            // start the render into the canvas with the mask as transparency
                            Canvas canvas = new Canvas();
                            // ARGB_8888 keeps an alpha channel, which the mask needs to cut the
                            // preview's shape. Because the canvas is px square, the thumbnail's
                            // overflow is cropped: in the 192x144 example it is drawn at x =
                            // (144-192)/2 = -24, losing 24 pixels on each side.
                            final Bitmap result = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
                            Log.d(TAG, "mask: " + maskImage.getWidth() + "x" + maskImage.getHeight());
                            canvas.setBitmap(result);
                            Paint paint = new Paint();
                            paint.setFilterBitmap(false);

                            // draw the taken picture centered inside the canvas
                            canvas.drawBitmap(thumb,
                                    (px - thumb.getWidth()) / 2,
                                    (px - thumb.getHeight()) / 2,
                                    paint);

                            // set transparency and draw the mask on the top
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                            // With DST_IN, the already drawn photo keeps only the alpha of the
                            // mask, which is drawn unscaled from the top-left corner.
                            canvas.drawBitmap(maskImage, 0, 0, paint);

                            // reset transparency and save result
                            paint.setXfermode(null);
                            // The masked preview is saved as PNG so its transparency survives and
                            // can be reloaded when the dialog reopens.
                            saveBitmap2PNGFile(result, pathThumb);

                            // send result to UI
                            handler.post(new Runnable() {
                                // The media type is switched to picture only after the preview is
                                // ready; exceptions from touching the views here are caught and
                                // printed.
                                public void run() {
                                    try {
                                        photoBtn.setImageBitmap(result);
                                        deletePhotoBtn.setVisibility(View.VISIBLE);
                                        setMediaType(MEDIA_PICTURE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        } catch (Exception e) {
                            // On any failure the error is only logged and the photo button keeps
                            // its old image.
                            Log.d(TAG, "error processing image");
                            e.printStackTrace();
                        }
                    }
                });

                processImage.start(); // start processing preview image

            } else {
                Toast.makeText(getActivity(), "Error retrieving picture from MediaStore", Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE && responseCode == Activity.RESULT_OK) {
            String videoPath;
            // This branch runs fully on the UI thread, including thumbnail extraction. A camera
            // capture with EXTRA_OUTPUT returns no data Uri, so the path comes from videoUri.
            if (data == null || data.getData() == null) {
                makeToast("Video saved to:" + videoUri.toString());
                videoPath = videoUri.getPath();
                File file = new File(videoUri.getPath());
                makeToast("File size:" + file.length());
            } else {
                videoPath = getVideoPath(data.getData());
            }
            if (videoPath != null && videoPath.length() != 0) {
                final String pathThumb = mInternalDir.getAbsolutePath() + "/ir-thumb.png";
                prefs.edit().putString(PREFS_IR_THUMB_PATH, pathThumb).commit();
                prefs.edit().putString(PREFS_IR_UPLOAD_PATH, videoPath).commit();
                // ThumbnailUtils returns null when no frame can be extracted, which selects the
                // fallback drawable below.
                thumb = ThumbnailUtils.createVideoThumbnail(videoPath,
                        MediaStore.Images.Thumbnails.MINI_KIND);

                // start the render into the canvas with the mask as transparency
                Bitmap result;
                // The frame is drawn unscaled and centered, so only its central px by px region
                // survives before the same DST_IN masking as for pictures.
                Canvas canvas = new Canvas();
                result = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
                Log.d(TAG, "mask: " + maskImage.getWidth() + "x" + maskImage.getHeight());
                canvas.setBitmap(result);
                Paint paint = new Paint();
                paint.setFilterBitmap(false);

                if (thumb != null) {
                    canvas.drawBitmap(thumb,
                            (px - thumb.getWidth()) / 2,
                            (px - thumb.getHeight()) / 2,
                            paint);
                    // set transparency and draw the mask on the top
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                    canvas.drawBitmap(maskImage, 0, 0, paint);
                    // reset transparency and save result
                    paint.setXfermode(null);
                    videoBtn.setImageBitmap(result);
                } else { // if the driver cant create the thumbnail
                    // When there is no thumbnail, the plain video_picture drawable is shown. That
                    // same unmasked image is what gets saved as the preview.
                    videoBtn.setImageResource(R.drawable.video_picture);
                    result = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.video_picture);
                }
                deleteVideoBtn.setVisibility(View.VISIBLE);
                setMediaType(MEDIA_VIDEO);
                saveBitmap2PNGFile(result, pathThumb);
            }
        }
    }

    private void makeToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }


    /**
     * Reads the MediaStore DATA column for the Uri. If the query gives no cursor or a null value,
     * it falls back to the Uri's own path, which for a file Uri is the filesystem path.
     */
    public String getImagePath(Uri uri)
    {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        String value = null;
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            value = cursor.getString(column_index);
            cursor.close();
        }
        if (value == null) {
            value = uri.getPath();
        }
        return value;
    }

    public String getVideoPath(Uri uri)
    {
        // Images.Media.DATA is the shared MediaColumns DATA column name, so the same lookup and
        // Uri-path fallback as getImagePath work for video Uris.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        String value = null;
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            value = cursor.getString(column_index);
            cursor.close();
        }
        if (value == null) {
            value = uri.getPath();
        }
        return value;
    }

    /**
     * Returns true only when writing and closing the stream threw nothing. It returns false for a
     * null bitmap without touching the file.
     */
    public boolean saveBitmap2JPGFile(Bitmap bmp, String path, int quality) {
        boolean res = false;
        if (bmp != null) {
            try {
                FileOutputStream out = new FileOutputStream(path);
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
                out.close();
                res = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Same as the JPEG writer, but saves as PNG at quality 100, which PNG ignores because it is
     * lossless.
     */
    public boolean saveBitmap2PNGFile(Bitmap bmp, String path) {
        boolean res = false;
        if (bmp != null) {
            try {
                FileOutputStream out = new FileOutputStream(path);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                res = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Passes null through as null, otherwise scales to exactly newW by newH with bilinear
     * filtering.
     */
    public Bitmap resizeImage(Bitmap bmpOrg, int newW, int newH) {
        if (bmpOrg == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bmpOrg, newW, newH, true);

    }

    /**
     * Picks the limiting side by comparing aspect ratios: a wider source is width-bound and a
     * taller one is height-bound. For example, 1200x1600 into 1600x1600 gives ratio 0.75, less
     * than 1, so the result is 1200x1600. Smaller sources are scaled up until they touch the box,
     * and a null bitmap is not accepted.
     */
    public Bitmap resizeImageProportional(Bitmap bmpOrg, int max_width, int max_height) {
        int widthOrg = bmpOrg.getWidth();
        int heightOrg = bmpOrg.getHeight();

        float arOrg = ((float)widthOrg) / (float)heightOrg;
        float arNew = ((float)max_width) / (float)max_height;

        int newW, newH;
        if (arOrg >= arNew) {
            newW = max_width;
            newH = (int)((float)newW / arOrg);
        }else {
            newH = max_height;
            newW = (int)((float)newH * arOrg);
        }
        return resizeImage(bmpOrg, newW, newH);

    }
    private void animateDialog(final boolean reverseAnimations, final int duration) {
        // Counts the background alpha down from 255 to 0 when reversing, otherwise up from 0 to
        // 255.
        ValueAnimator bgAnimator = ValueAnimator.ofInt(reverseAnimations ? 255 : 0, reverseAnimations ? 0 : 255);
        bgAnimator.setDuration(duration);
        bgAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int alpha = (Integer) animation.getAnimatedValue();
                windowBackground.setAlpha(alpha);
            }
        });
        bgAnimator.start();
    }

    private void animateDialog(final boolean reverseAnimations) {
        animateDialog(reverseAnimations, 500);
    }

    private void closeDialog() {
        // The 300 ms fade-out runs first, and dismiss is posted 310 ms later so the fade is
        // finished before the window goes.
        animateDialog(true, 300);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 310);
    }

    private void setMediaType(int mediaType) {
        // Each media case only locks the other two buttons and never unlocks any. The buttons come
        // back only through NO_MEDIA, which also removes the stored paths. The type is stored with
        // commit on every call so the next dialog can restore it.
        switch (mediaType) {
            case MEDIA_PICTURE:
                deletePhotoBtn.setVisibility(View.VISIBLE);
                audioBtn.setEnabled(false);
                videoBtn.setEnabled(false);
                break;
            case MEDIA_AUDIO:
                deleteAudioBtn.setVisibility(View.VISIBLE);
                photoBtn.setEnabled(false);
                videoBtn.setEnabled(false);
                break;
            case MEDIA_VIDEO:
                deleteVideoBtn.setVisibility(View.VISIBLE);
                photoBtn.setEnabled(false);
                audioBtn.setEnabled(false);
                break;
            case NO_MEDIA:
                audioBtn.setEnabled(true);
                photoBtn.setEnabled(true);
                videoBtn.setEnabled(true);
                prefs.edit().remove(PREFS_IR_PHOTO_PATH).commit();
                prefs.edit().remove(PREFS_IR_UPLOAD_PATH).commit();
                prefs.edit().remove(PREFS_IR_THUMB_PATH).commit();
        }
        prefs.edit().putInt(PREFS_MEDIA_TYPE, mediaType).commit();
    }

    private String getDefaultEmail() {
        // Returns the first device account name that matches the email pattern, or an empty string
        // if none does.
        String email = "";
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        final Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                email = account.name;
                break;
            }
        }
        return email;
    }

    private String getDefaultPhone() {
        // Any exception from the telephony lookup is swallowed, leaving the empty default.
        String phone = "";
        try {
            TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phone = tMgr.getLine1Number();
        } catch (Exception ignored) {
        }
        return phone;
    }
}
