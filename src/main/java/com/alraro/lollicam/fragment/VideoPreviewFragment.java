/*
 * Runs the screen shown after capture. It reads the captured LollicamVideoData and its options
 * from the fragment arguments, lays out the video for the capture orientation, and plays the
 * encoded clips in turn through a VideoView. The speed bar, mute toggle, delete and watermark
 * controls change fields on videoData. prepareSavePath resets the save type so the next save
 * encodes again. Save and share both check the save type first: media that is already saved goes
 * straight to onSaved, and otherwise SavingAsyncTask runs behind a progress dialog and calls
 * onSaved, which acts on pendingAction. Playback starts from onResume, onViewCreated or
 * onPreviewShown, and resumePending covers a preview that becomes ready before the fragment is
 * resumed.
 */
package com.alraro.lollicam.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.LollicamConstant;
import com.alraro.lollicam.R;
import com.alraro.lollicam.activity.MainActivity;
import com.alraro.lollicam.analytics.Analytics;
import com.alraro.lollicam.analytics.PartnerAnalytics;
import com.alraro.lollicam.base.BackgroundExecutor;
import com.alraro.lollicam.data.LollicamVideoData;
import com.alraro.lollicam.data.MediaClipData;
import com.alraro.lollicam.data.SlotManager;
import com.alraro.lollicam.database2.ContentsDatabase;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.dialog.LowMemoryDialog;
import com.alraro.lollicam.dialog.SavingProgressDialog;
import com.alraro.lollicam.dialog.ShareDialog;
import com.alraro.lollicam.models.KeyCategory;
import com.alraro.lollicam.sensor.OrientationSensor;
import com.alraro.lollicam.task.SavingAsyncTask;
import com.alraro.lollicam.utils.DeviceUtils;
import com.alraro.lollicam.utils.FileUtils;
import com.alraro.lollicam.view.CircleProgressBar;
import com.alraro.lollicam.view.SpeedProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Preview screen shown after capture: plays the recorded clips, lets the user change speed, mute,
 * delete the last clip, and save or share. Saving runs in a SavingAsyncTask and reports back
 * through onSaved.
 */
public class VideoPreviewFragment extends FooterFragment implements View.OnClickListener,
  SavingAsyncTask.SaveCallback, SpeedProgressBar.OnSpeedProgressBarChangedListener {

  /**
   * Non-null only while a save started by startSaving is running. The click handlers treat null as
   * meaning no save is in progress.
   */
  private SavingProgressDialog progressDialog = null;

  /**
   * Tag of the button that started the last save: -1 for the save button and 4 for share.
   * handleSaveResult branches on it.
   */
  private int pendingAction = -1;

  private LollicamVideoData videoData;
  private View rootView;

  private ImageButton shareButton;
  private ImageButton saveButton;
  private ImageButton deleteButton;
  private ImageButton watermarkButton;
  private CircularProgressView saveLoading;
  private ImageView backButton;
  private ImageButton muteButton;
  /**
   * Taken from the mute button's selected-state drawable in onCreateView. It runs while sound is
   * on.
   */
  private AnimationDrawable muteAnimation;

  private VideoView videoView;
  private RelativeLayout videoLayout;
  private View shutterLayout;
  private SpeedProgressBar speedProgressBar;
  private CircleProgressBar circleProgressBar;
  /**
   * Recorded segments from the "KeyProgress" argument, drawn on circleProgressBar.
   */
  private ArrayList<CircleProgressBar.Progress> progressList;

  /**
   * True when sound is off. It is read from videoData's flipped flag on create and written back to
   * that flag on each toggle and on a video save.
   */
  private boolean muted = false;
  private boolean intentMode = false;
  /**
   * Set by onPreviewShown when the preview becomes ready before the fragment is resumed.
   */
  private boolean resumePending = false;

  /**
   * Position in watermarkIndices of the next watermark to apply. A value equal to watermarkCount
   * is the no-watermark slot.
   */
  private int watermarkIndex = 1;
  private List<Integer> watermarkIndices = null;

  private Bitmap watermarkBitmap = null;
  private final List<String> watermarkPaths = new ArrayList<>();
  private int watermarkCount;
  private int selectedIndex = 0;

  private boolean captureMode = false;
  /**
   * Player handed over by VideoView in onPrepared. It stays null until the first clip is prepared
   * and is guarded by the videoView lock, which the mute toggle also takes.
   */
  private MediaPlayer mediaPlayer;
  /**
   * Last speed chosen on the speed bar, kept so that analytics fire only when the speed changes.
   */
  private float playbackSpeed = 1.0F;

  /**
   * The first delete tap sets this and marks the last segment; the second tap removes the segment
   * and clears it.
   */
  private boolean deleting = false;
  /**
   * File paths of the encoded clips, rebuilt by startVideo. The listeners read its size to choose
   * between looping one clip and chaining several.
   */
  private ArrayList<String> videoPaths;
  /**
   * Index into videoPaths of the clip that is playing now.
   */
  private int videoIndex = 0;

  /**
   * Applies the current mute state to each newly prepared clip and starts it.
   */
  private class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

    @Override
    public void onPrepared(MediaPlayer mp) {
      // Takes the same lock as the mute branch of onClick, so storing the player and setting its
      // volume happen as one step with respect to that branch.
      synchronized (videoView) {
        mediaPlayer = mp;

        if (muted) {
          mediaPlayer.setVolume(0.0f, 0.0f);
        } else {
          mediaPlayer.setVolume(1.0f, 1.0f);
        }
      }
      mediaPlayer.start();
      // A single clip loops on its own player. Several clips are chained by
      // VideoCompletionListener instead, so looping stays off for them.
      if (videoPaths.size() == 1) {
        mp.setLooping(true);
      }
    }
  }

  /**
   * Moves to the next clip when one finishes and wraps back to the first. With three clips the
   * order is 0, 1, 2, 0 and so on; the size check skips the single-clip case.
   */
  private class VideoCompletionListener implements MediaPlayer.OnCompletionListener {

    @Override
    public void onCompletion(MediaPlayer mp) {
      if (videoPaths.size() > 1) {
        videoIndex++;
        if (videoIndex >= videoPaths.size()) {
          videoIndex = 0;
        }
        // A new path makes VideoView prepare again, so VideoPreparedListener reapplies the mute
        // state to every clip.
        videoView.setVideoPath(videoPaths.get(videoIndex));
        videoView.requestFocus();
        videoView.start();
      }
    }
  }

  /* Called when the fragment is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Default MIME type. applyShutterMode replaces it according to the shutter mode.
    mimeType = "video/mp4";
    Display display = activity.getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
  }

  /* If this fragment has a layout, returns a View for the root of the layout */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    rootView = inflater.inflate(R.layout.fragment_video_preview, container, false);

    videoView = rootView.findViewById(R.id.videoView);
    videoLayout = rootView.findViewById(R.id.layoutVideoView);
    speedProgressBar = rootView.findViewById(R.id.preview_speed_progressbar);
    saveButton = rootView.findViewById(R.id.preview_save_btn);
    saveLoading = rootView.findViewById(R.id.preview_save_loading);
    watermarkButton = rootView.findViewById(R.id.watermark);
    circleProgressBar = rootView.findViewById(R.id.progressShutter);
    circleProgressBar.setMax(15000);
    shutterLayout = rootView.findViewById(R.id.shutterLayout);
    deleteButton = rootView.findViewById(R.id.preview_delete_btn);

    muteButton = rootView.findViewById(R.id.mute_btn);
    muteButton.setOnClickListener(this);
    // Selecting the button for a moment makes its state drawable show the selected state, so
    // getCurrent returns that state's AnimationDrawable. The button is deselected again straight
    // after.
    muteButton.setSelected(true);
    muteAnimation = (AnimationDrawable) muteButton.getDrawable().getCurrent();
    muteButton.setSelected(false);

    shutterLayout.setOnClickListener(this);
    deleteButton.setOnClickListener(this);
    watermarkButton.setOnClickListener(this);
    saveButton.setOnClickListener(this);

    backButton = rootView.findViewById(R.id.imageViewBack);
    backButton.setOnClickListener(this);

    // Builds the selected and normal speed icons from typed arrays, falling back to the 1x icon
    // for a missing entry. Both arrays are recycled once they have been read.
    TypedArray selectedResources = getResources().obtainTypedArray(R.array.speed_selected_res_array);
    int[] selectedResIds = new int[selectedResources.length()];

    for (int i = 0; i < selectedResIds.length; i++) {
      selectedResIds[i] = selectedResources.getResourceId(i, R.drawable.lol_preview_speed_1_s);
    }

    TypedArray normalResources = getResources().obtainTypedArray(R.array.speed_res_array);
    int[] normalResIds = new int[normalResources.length()];

    for (int i = 0; i < normalResIds.length; i++) {
      normalResIds[i] = normalResources.getResourceId(i, R.drawable.lol_preview_speed_1_n);
    }

    selectedResources.recycle();
    normalResources.recycle();

    speedProgressBar.setResources(selectedResIds, normalResIds);
    speedProgressBar.setOnSpeedProgressBarChangedListener(this);

    // -1 is the tag that handleSaveResult treats as a plain save.
    saveButton.setTag(-1);
    initShareButton(rootView);

    Bundle bundle = getArguments();
    if (bundle != null) {
      videoData = bundle.getParcelable("KeyLollicamData");
      // Without video data there is nothing to preview, so the preview is closed and the rest of
      // the setup is skipped.
      if (videoData == null) {
        ((MainActivity) getActivity()).closePreview(false, false);
        return rootView;
      }

      int orientation = videoData.getOrientation();
      // A landscape capture gets a layout as tall as the camera preview, with the video centered
      // vertically. In portrait, only a camera ratio of exactly 1.0 moves the video down to the
      // preview's top edge.
      if (orientation == OrientationSensor.ScreenOrientation.LANDSCAPE.value
        || orientation == OrientationSensor.ScreenOrientation.REVERSED_LANDSCAPE.value) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoLayout.getLayoutParams();
        layoutParams.height = ((MainActivity) activity).getPreviewHeight();
        videoLayout.setLayoutParams(layoutParams);
        layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        videoView.setLayoutParams(layoutParams);
      } else {
        float cameraRatio = bundle.getFloat("KeyCameraRatio");
        if (cameraRatio == 1.0f) {
          if (SLConfig.isDebug()) {
            SLLog.d("VideoPreviewFragment", "change video view y " + ((MainActivity) activity).getPreviewTop());
          }
          videoView.setY(((MainActivity) activity).getPreviewTop());
        }
      }

      progressList = bundle.getParcelableArrayList("KeyProgress");
      // Every preview starts at normal speed and unlocked, which matches the speed bar being reset
      // to 0 in applyShutterMode.
      videoData.setPlaybackRate(1.0F);
      videoData.setLocked(false);

      if (!videoData.isFinished()) {
        watermarkButton.setVisibility(View.GONE);
      }

      // Read before applyShutterMode and used later by saveAsGif to choose between GIF and
      // GIF_VIDEO.
      captureMode = bundle.getBoolean("KeyCapture", false);
      applyShutterMode(videoData.getShutterMode());

      // In intent mode sharing is disabled, and a plain save returns the file to the calling
      // activity instead.
      intentMode = bundle.getBoolean("KeyIntentMode", false);
      if (intentMode) {
        shareButton.setEnabled(false);
      }

      tutorialMode = bundle.getBoolean("KeyTutorial", false);
    }

    watermarkButton.setVisibility(View.GONE);

    if (progressList != null) {
      for (CircleProgressBar.Progress progress : progressList) {
        if (SLConfig.isDebug()) {
          SLLog.d("VideoPreviewFragment", "stopRecording " + progress.end + " " + progress.start);
        }
      }
    }

    if (progressList != null) {
      circleProgressBar.setProgressList(progressList);
    }
    playbackSpeed = 1.0F;

    // restore the mute state
    muted = videoData.isFlipped();
    // applyShutterMode left the button selected with the sound-on animation running, so a stored
    // mute state stops the animation and deselects the button.
    if (muted) {
      muteAnimation.stop();
      muteButton.setSelected(false);
    }

    return rootView;
  }

  /**
   * Auto-plays only for NORMAL mode at 1.0 speed. In other cases playback waits for onPreviewShown
   * or a speed change.
   */
  @Override
  public void onResume() {
    super.onResume();
    if (videoData == null) {
      return;
    }
    // && binds tighter than ||, so this reads as (NORMAL mode at 1.0 speed) or resumePending. A
    // pending preview is shown whatever the mode.
    if (videoData.getShutterMode() == LollicamConstant.ShutterMode.NORMAL
            && videoData.getPlaybackRate() == 1.0F || resumePending) {
      showPreview();
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // The next onResume or showPreview starts playback again from the first clip.
    stopVideo();
  }

  /**
   * Releases the progress dialog and the watermark bitmap.
   */
  @Override
  public void onDetach() {
    super.onDetach();

    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
      progressDialog = null;
    }

    if (watermarkBitmap != null) {
      watermarkBitmap.recycle();
      watermarkBitmap = null;
    }
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // resumePending is set by onPreviewShown when the preview became ready before this fragment
    // was resumed.
    if (resumePending) {
      showPreview();
    }
  }

  @Override
  public void deliverTouchEvent(MotionEvent motionEvent) {
    // Only logs the touch position against the speed bar's location on screen; the event is not
    // acted on.
    int[] location = new int[2];
    speedProgressBar.getLocationOnScreen(location);
    if (SLConfig.isDebug()) {
      SLLog.d("PreviewFragment", "deliverTouchEvent " + motionEvent.getY() + " "
              + location[0] + " " + location[1]);
    }
  }

  @Override
  public void onLoopFinished() {
    SLLog.d("PreviewFragment", "onLoopFinished");
  }

  /**
   * init share button
   *
   * @param view view
   */
  private void initShareButton(View view) {
    shareButton = view.findViewById(R.id.preview_share_etc);
    shareButton.setOnClickListener(this);
    // Tag 4 is the value handleSaveResult checks to open the share dialog after saving.
    shareButton.setTag(4);
  }

  /**
   * Sets up the preview controls for the given shutter mode.
   *
   * @param mode shutter mode
   */
  private void applyShutterMode(LollicamConstant.ShutterMode mode) {
    rootView.setBackgroundColor(Color.TRANSPARENT);

    speedProgressBar.setVisibility(View.VISIBLE);
    speedProgressBar.setProgress(0);

    // GIF mode offers no sound and no clip deletion, so the mute and delete buttons are hidden.
    if (mode == LollicamConstant.ShutterMode.GIF) {
      muteButton.setVisibility(View.INVISIBLE);
      deleteButton.setVisibility(View.INVISIBLE);
    } else {
      muteButton.setVisibility(View.VISIBLE);
      deleteButton.setVisibility(View.VISIBLE);
    }

    // Starts with sound on, shown by the selected mute button playing its animation. onCreateView
    // turns this off afterwards if the stored state is muted.
    muteButton.setSelected(true);
    if (muteButton.isSelected()) {
      muteAnimation.start();
    }
    saveButton.setVisibility(View.GONE);

    shareButton.setActivated(false);

    if (mode == LollicamConstant.ShutterMode.GIF) {
      mimeType = "image/gif";
    } else {
      mimeType = "video/mp4";
    }

    // The save button stays hidden behind the spinner until showPreview reports that the preview
    // is ready.
    showSaveLoading();
  }

  private void setPlaybackSpeed(float playbackSpeed) {
    videoData.setPlaybackRate(playbackSpeed);

    // Only NORMAL mode plays through the VideoView, and only at 1.0 speed; any other speed stops
    // it. Other modes only record the rate.
    if (videoData.getShutterMode() == LollicamConstant.ShutterMode.NORMAL) {
      if (playbackSpeed == 1.0F) {
        startVideo();
      } else {
        stopVideo();
      }
    }

    showMuteAudioWarning();
  }

  private void showMuteAudioWarning() {
    // Warns only when sound is on at a speed other than 1.0, and only once, tracked by a
    // preference flag. For example, speed 2.0 with sound on and the flag unset shows the toast and
    // sets the flag, and later changes stay silent.
    if (videoData.getPlaybackRate() != 1.0F) {
      if (!muted) {
        if (!AppPreferences.getInstance(getActivity()).isAudioToastShown()) {
          Toast.makeText(getActivity(), R.string.msg_mute_audio, Toast.LENGTH_SHORT).show();
          AppPreferences.getInstance(getActivity()).setAudioToastShown(true);
        }
      }
    }
  }

  private void prepareSavePath() {
    // Gives the next save a fresh timestamped path and resets the save type to NONE. The click
    // handlers then encode again instead of reusing the last saved file. It is called after a
    // watermark change and after a tap on the speed bar.
    videoData.setVideoPath(FileUtils.getSaveDir() + "/video_" + FileUtils.getTimestamp() + ".mp4");
    videoData.setSaveType(LollicamVideoData.SaveType.NONE);
  }

  private void showPreview() {
    hideSaveLoading();

    // Dismissing and clearing the dialog ends the save-running state that the click handlers
    // check.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
      progressDialog = null;
    }

    saveButton.setVisibility(View.VISIBLE);
    if (!intentMode) {
      shareButton.setActivated(true);
    }

    // GIF output and modes other than NORMAL are not played here.
    if (mimeType.equals("video/mp4") && videoData.getShutterMode() == LollicamConstant.ShutterMode.NORMAL) {
      startVideo();
    }
  }

  private void startVideo() {
    int clipCount = videoData.getClipCount();
    videoView.setVisibility(View.VISIBLE);

    if (SLConfig.isDebug()) {
      SLLog.d("VideoPreviewFragment", "startVideo " + clipCount + " " + videoView.isPlaying());
    }

    // Does nothing while a clip is already playing, so repeated calls do not restart playback.
    // Clip files are named by index in the video directory. For example, a clipCount of 2 gives
    // encoded_video_0.mp4 and encoded_video_1.mp4.
    if (clipCount > 0 && !videoView.isPlaying()) {
      // initialize video paths
      videoPaths = new ArrayList<>();
      for (int i = 0; i < clipCount; i++) {
        videoPaths.add(FileUtils.getVideoDir() + "/encoded_video_" + i + ".mp4");
      }

      // start video playback
      videoIndex = 0;
      videoView.setOnPreparedListener(new VideoPreparedListener());
      videoView.setOnCompletionListener(new VideoCompletionListener());
      // Returning true marks an error as handled, so MediaPlayer does not go on to call the
      // completion listener and VideoView shows no error dialog.
      videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          return true;
        }
      });
      // Playback always starts from the first clip.
      videoView.setVideoPath(videoPaths.get(0));
      videoView.requestFocus();
      videoView.start();
    }
  }

  private void stopVideo() {
    videoView.stopPlayback();
    // Hidden while stopped; startVideo makes it visible again.
    videoView.setVisibility(View.INVISIBLE);
  }

  /**
   * Showing the preview before resume is deferred to onResume via resumePending.
   */
  @Override
  public void onPreviewShown() {
    // defer until the fragment is resumed
    if (isResumed()) {
      showPreview();
    } else {
      resumePending = true;
    }
  }

  @Override
  public String getMimeType() {
    return mimeType;
  }

  private void onDeleteClick() {
    // Delete takes two taps: the first marks the last segment on the ring and the second removes
    // it. MainActivity is notified on both taps.
    if (!deleting) {
      circleProgressBar.setDeleting(true);
      deleting = true;
    } else {
      circleProgressBar.setDeleting(false);
      circleProgressBar.deleteLastProgress();
      deleting = false;
    }

    ((MainActivity) activity).onClickRemoveClipButton(null);
  }

  public void onBackClick() {
    ((MainActivity) activity).returnToCamera(false);
  }

  @Override
  public void onClick(View view) {
    if (SLConfig.isDebug()) {
      SLLog.d("PreviewFragment", "onClick");
    }

    switch (view.getId()) {
      case R.id.imageViewBack:
        ((MainActivity) activity).returnToCamera(false);
        break;

      case R.id.mute_btn: // mute flip
        // The selected state of the button means sound on, and muted is its inverse.
        view.setSelected(!view.isSelected());

        if(view.isSelected()) {
          muteAnimation.start();
        } else {
          muteAnimation.stop();
        }

        muted = !view.isSelected();

        // At other speeds the clip is not playing, so only the stored state changes.
        if (videoData.getPlaybackRate() == 1.0F) {
          synchronized(videoView) {
            if (mediaPlayer != null) {
              if (muted) {
                mediaPlayer.setVolume(0.0f, 0.0f);
              } else {
                mediaPlayer.setVolume(1.0f, 1.0f);
              }
            }
          }
        }

        // Stored in videoData's flipped flag, which onCreateView reads back.
        videoData.setFlipped(muted);
        showMuteAudioWarning();

        if (muted) {
          Analytics.sendEvent("Preview", "Preview_Sound", "0");
        } else {
          Analytics.sendEvent("Preview", "Preview_Sound", "1");
        }

        break;

      case R.id.preview_delete_btn: // removing clip video
        onDeleteClick();
        break;

      case R.id.preview_save_btn: {
        // Save and share both refuse to start when memory is low. The non-cancelable dialog is
        // shown only if canShowDialog allows it at that moment.
        if (!DeviceUtils.hasEnoughMemory(context)) {
          if (canShowDialog()) {
            DialogFragment finishDialog = LowMemoryDialog.newInstance(getString(R.string.msg_low_memory), false);
            finishDialog.setCancelable(false);
            finishDialog.show(activity.getSupportFragmentManager(), "FinishDialog");
          }

          return;
        }

        // The save button's tag is -1; handleSaveResult reads it later.
        pendingAction = (int) view.getTag();

        switch (mimeType) {
          case "image/jpeg":
            saveButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.thumbnail_expand));
            // A save type other than NONE means this media was already saved at its current path,
            // so the result is reported again without encoding. While a save is still running
            // (progressDialog non-null) the tap does nothing. For example, after a save, a share
            // tap calls onSaved with the saved path and, with pendingAction 4, opens the share
            // dialog.
            if (videoData.getSaveType() != LollicamVideoData.SaveType.NONE) {
              if (progressDialog == null) {
                onSaved(videoData.getThumbnailPath());
              }
            } else {
              saveAsImage();
            }
            break;

          case "video/mp4":
            saveButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.thumbnail_expand));
            if (videoData.getSaveType() != LollicamVideoData.SaveType.NONE) {
              if (progressDialog == null) {
                onSaved(videoData.getVideoPath());
              }
            } else {
              saveAsVideo();
            }
            break;

          case "image/gif":
            saveButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.thumbnail_expand));
            if (videoData.getSaveType() != LollicamVideoData.SaveType.NONE) {
              if (progressDialog == null) {
                onSaved(videoData.getVideoPath());
              }
            } else {
              saveAsGif();
            }
            break;
        }
        Analytics.sendEvent("Preview", "Preview_Save");
        break;
      }

      case R.id.preview_share_etc: {
        // The save button becomes visible only in showPreview. While it is hidden the media is not
        // ready, so sharing shows a toast instead.
        if (saveButton.getVisibility() == View.VISIBLE) {
          if (!DeviceUtils.hasEnoughMemory(context)) {
            if (canShowDialog()) {
              DialogFragment finishDialog = LowMemoryDialog.newInstance(getString(R.string.msg_low_memory), false);
              finishDialog.setCancelable(false);
              finishDialog.show(activity.getSupportFragmentManager(), "FinishDialog");
            }

            return;
          }

          // Tag 4 comes from initShareButton.
          pendingAction = (int) view.getTag();

          switch (mimeType) {
            case "image/jpeg":
              if (videoData.getSaveType() != LollicamVideoData.SaveType.NONE) {
                if (progressDialog == null) {
                  onSaved(videoData.getThumbnailPath());
                }
              } else {
                saveAsImage();
              }
              break;
            case "video/mp4":
              if (videoData.getSaveType() != LollicamVideoData.SaveType.NONE) {
                if (progressDialog == null) {
                  onSaved(videoData.getVideoPath());
                }
              } else {
                saveAsVideo();
              }
              break;
            case "image/gif":
              if (videoData.getSaveType() != LollicamVideoData.SaveType.NONE) {
                if (progressDialog == null) {
                  onSaved(videoData.getVideoPath());
                }
              } else {
                saveAsGif();
              }
              break;
          }

          Analytics.sendEvent("Preview", "Preview_Share");
        } else {
          showToast(activity.getString(R.string.msg_encoding_now));
        }

      }
      break;

      case R.id.shutterLayout:
        ((MainActivity) activity).returnToCamera(false);
        break;

      case R.id.watermark: {
        // The no-watermark slot clears both the label and the button image.
        if (watermarkIndex == watermarkCount) {
          if (SLConfig.isDebug()) {
            SLLog.d("VideoPreviewFragment", "watermark = empty");
          }
          videoData.setLabel(null);
          ((ImageButton) view).setImageBitmap(null);
        } else {
          final String path = FileUtils.getWatermarkDir(activity)
                  + watermarkPaths.get(watermarkIndices.get(watermarkIndex));
          videoData.setLabel(path);
          if (SLConfig.isDebug()) {
            SLLog.d("VideoPreviewFragment", "watermark = " + path);
          }

          // A held bitmap is recycled and the new file is decoded on BackgroundExecutor. The
          // UI-thread step checks the bitmap again, because onDetach or a later tap can recycle it
          // in between.
          if (watermarkBitmap != null) {
            watermarkBitmap.recycle();
            watermarkBitmap = null;

            BackgroundExecutor.execute(new Runnable() {
              @Override
              public void run() {
                watermarkBitmap = BitmapFactory.decodeFile(path);
                if (activity != null) {
                  activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      Bitmap bitmap = watermarkBitmap;
                      if (bitmap != null && !bitmap.isRecycled()) {
                        ((ImageButton) view).setImageBitmap(bitmap);
                      }
                    }
                  });
                }
              }
            });
          }
        }
        // Cycles through watermarkCount + 1 slots. With watermarkCount 3 the order is 1, 2, 3 (no
        // watermark), 0, 1.
        watermarkIndex = (watermarkIndex + 1) % (watermarkCount + 1);
        // A changed label makes any earlier save out of date.
        prepareSavePath();
        Analytics.sendEvent("Preview", "Preview_Watermark");
      }
      break;
    }
  }

  private void startSaving() {

    // Non-cancelable. onSaved dismisses the dialog and clears the field, which also ends
    // the "save running" state checked by the click handlers.
    progressDialog = new SavingProgressDialog(getActivity());
    progressDialog.setCancelable(false);
    progressDialog.show();

    // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing behind
    // them on the default serial executor.
    new SavingAsyncTask(activity, this).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR, videoData);
  }

  private void saveAsImage() {
    // Marking the save type before the task starts makes a later tap reuse this photo path instead
    // of encoding again.
    videoData.setSaveType(LollicamVideoData.SaveType.IMAGE);

    videoData.setThumbnailPath(FileUtils.getSaveDir() + "/photo_" + FileUtils.getTimestamp() + ".jpg");
    startSaving();
  }

  private void saveAsVideo() {
    // Analytics
    SlotManager slotManager = ((MainActivity) activity).getSlotManager();
    updateStickerFlags("Amway");
    List<SlotManager.SlotItemData> stickerList = slotManager.getSlots();

    // Sends one event per selected sticker, or a single "null" event when no sticker is selected.
    if (stickerList == null || stickerList.isEmpty()) {
      Analytics.sendEvent("Contents_Save", "video/mp4", "null");
    } else {
      for (SlotManager.SlotItemData sticker : stickerList) {
        Analytics.sendEvent("Contents_Save", "video/mp4", sticker.info.id);
        PartnerAnalytics.getInstance(context).logEventWithParam("STICKER_PREVIEW_SAVE", "STICKER_ID", sticker.info.id);
      }
    }
    String filterName = ((MainActivity) activity).getCurrentFilterId();
    if (filterName != null) {
      Analytics.sendEvent("Contents_Save", "video/mp4", filterName);
      Analytics.sendEvent("Filter", "Filter_Item", filterName);
    }

    Iterator<MediaClipData> clipIterator = videoData.getClips().iterator();
    while (clipIterator.hasNext() && clipIterator.next().getFilePath().contains("audio_")) {
    }

    if( videoData.isFinished() ){
      Analytics.sendEvent("MediaType", "Video_Sticker");
    }else{
      Analytics.sendEvent("MediaType", "Video");
    }

    // Copies muted into the flipped flag, so the data handed to SavingAsyncTask carries the
    // current sound choice.
    videoData.setSaveType(LollicamVideoData.SaveType.VIDEO);
    videoData.setFlipped(muted);

    startSaving();
  }

  private void saveAsGif() {
    // Analytics
    SlotManager slotManager = ((MainActivity) activity).getSlotManager();
    updateStickerFlags("Amway");
    List<SlotManager.SlotItemData> stickerList = slotManager.getSlots();

    if (stickerList == null || stickerList.isEmpty()) {
      Analytics.sendEvent("Contents_Save", "image/gif", "null");
    } else {
      for (SlotManager.SlotItemData sticker : stickerList) {
        Analytics.sendEvent("Contents_Save", "image/gif", sticker.info.id);
        PartnerAnalytics.getInstance(context).logEventWithParam("STICKER_PREVIEW_SAVE", "STICKER_ID", sticker.info.id);
      }
    }
    String filterName = ((MainActivity) activity).getCurrentFilterId();
    if (filterName != null) {
      Analytics.sendEvent("Contents_Save", "image/gif", filterName);
      Analytics.sendEvent("Filter", "Filter_Item", filterName);
    }
    // captureMode, taken from the arguments, chooses GIF for still captures and GIF_VIDEO
    // otherwise.
    if (captureMode) {
      videoData.setSaveType(LollicamVideoData.SaveType.GIF);
      Analytics.sendEvent("MediaType", "GifStill");
    } else {
      videoData.setSaveType(LollicamVideoData.SaveType.GIF_VIDEO);
      Analytics.sendEvent("MediaType", "GifVideo");
    }

    startSaving();
  }

  /**
   * Updates the flag of each selected sticker that belongs to the given category.
   */
  private void updateStickerFlags(String categoryName) {
    SlotManager slotManager = ((MainActivity) activity).getSlotManager();
    List<SlotManager.SlotItemData> stickerList = slotManager.getSlots();
    // When no category has this name, nothing is logged.
    KeyCategory currentCategory = ContentsDatabase.getInstance().getKeyCategory(categoryName);
    boolean registered = AppPreferences.getInstance(context).isMarketingAmwayRegistered();
    String distributorNumber = AppPreferences.getInstance(context).getMarketingAmwayCode();

    if (stickerList != null && !stickerList.isEmpty()) {
      for (SlotManager.SlotItemData sticker : stickerList) {
        if (currentCategory != null && currentCategory.containsItem(sticker.info.id)) {
          // Logs each selected sticker from the category. The flag is true only when registration
          // is set and a non-empty code is stored.
          if (registered && !distributorNumber.isEmpty()) {
            PartnerAnalytics.getInstance(context).logStickerPreviewSave(sticker.info.id, true);
          } else {
            PartnerAnalytics.getInstance(context).logStickerPreviewSave(sticker.info.id, false);
          }
        }
      }
    }
  }

  @Override
  public void onSaved(@Nullable final String result) {
    // The dialog is closed first in every case, which unblocks the next save or share tap.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
      progressDialog = null;
    }

    // A null result closes the preview. Either way, MainActivity receives onMediaSaved with the
    // result, including null.
    if (result != null) {
      handleSaveResult(result);
    } else {
      ((MainActivity) activity).closePreview(false, false);
    }

    ((MainActivity) activity).onMediaSaved(result);
  }

  private void handleSaveResult(final String result) {
    // A result that arrives while the fragment is not resumed is dropped here, though onSaved has
    // still reported it to MainActivity.
    if (activity == null || !isResumed()) {
      return;
    }

    // A plain save closes the preview. In intent mode the saved file is sent back to the caller as
    // both the data URI and EXTRA_OUTPUT, and then the activity finishes.
    if (pendingAction == -1) {
      ((MainActivity) activity).closePreview(true, false);

      if (intentMode) {
        Intent resultData = new Intent();

        resultData.setData(Uri.fromFile(new File(result)));
        resultData.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(result)));

        activity.setResult(Activity.RESULT_OK, resultData);
        activity.finish();
      }
    } else if (pendingAction == 4) {
      // 4 is the share button's tag
      ShareDialog shareDialog = new ShareDialog();
      shareDialog.setData(result, mimeType);
      shareDialog.show(getFragmentManager().beginTransaction(), "shareDialog");
    }
  }

  private void showToast(String message) {
    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
  }

  @UiThread
  private void showSaveLoading() {
    // Swaps the spinner in for the save button, and does nothing if the layout had no loading
    // view.
    if (saveLoading != null) {
      saveLoading.setVisibility(View.VISIBLE);
      saveLoading.startAnimation();
      saveButton.setVisibility(View.GONE);
    }
  }

  @UiThread
  private void hideSaveLoading() {
    if (saveLoading != null) {
      saveLoading.stopAnimation();
      saveLoading.setVisibility(View.GONE);
      saveButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onProgressChanged(int progress, boolean byUser) {
    // Ignores callbacks once the fragment is detached, since getResources needs an attached
    // fragment.
    if (!isAdded()) {
      if (SLConfig.isDebug()) {
        SLLog.d("PreviewFragment", "onProgressChanged canceled");
      }
      return;
    }
    String[] speeds = getResources().getStringArray(R.array.speed_float_array);
    // progress indexes the speed string array directly, so the bar's steps must stay within that
    // array's length.
    float playbackSpeed = Float.parseFloat(speeds[progress]);
    setPlaybackSpeed(playbackSpeed);

    // Analytics fire only when the speed differs from the last one chosen.
    if (this.playbackSpeed != playbackSpeed) {
      Analytics.sendEvent("Preview", "Preview_Speed", String.valueOf((int) playbackSpeed));
    }

    this.playbackSpeed = playbackSpeed;
    ((MainActivity) activity).onSpeedChanged(byUser, speeds[progress]);

  }

  @Override
  public void onProgressClicked(int progress) {
    // Any tap on the speed bar discards the last saved file, so the next save encodes again.
    prepareSavePath();
  }

  public void onRelease() {

  }

  @Override
  public String getName() {
    return "VideoPreviewFragment";
  }

  @Override // this page can not be swiped
  public boolean isSwipeEnabled() {
    return false;
  }
}
