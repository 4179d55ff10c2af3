package com.heyzap.common.video.view;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.heyzap.common.vast.model.VASTModel;
import com.heyzap.house.abstr.AbstractActivity;

/**
 * Plays the model's picked media file full screen with a skip control, and reports playback to
 * its AdActionListener. Playback starts as soon as the view is made.
 */
public class FullscreenVideoView extends FrameLayout {
  static final long PROGRESS_INTERVAL_MILLISECONDS = 250;

  private final AbstractActivity.AdActionListener listener;
  private final VideoView videoView;
  private final TextView skipControl;
  private final Handler handler = new Handler();
  private boolean interceptKeyEvents = true;
  private int stoppedPosition;

  private final Runnable progressPoll = new Runnable() {
    @Override
    public void run() {
      int duration = videoView.getDuration();
      if (videoView.isPlaying() && duration > 0) {
        int position = videoView.getCurrentPosition();
        listener.progress(position, position / (float) duration);
      }
      handler.postDelayed(this, PROGRESS_INTERVAL_MILLISECONDS);
    }
  };

  public FullscreenVideoView(Context context, VASTModel model, AbstractActivity.AdActionListener adActionListener) {
    super(context);
    listener = adActionListener;
    setBackgroundColor(Color.BLACK);
    // Focus lets the back key reach dispatchKeyEvent while the video plays.
    setFocusable(true);
    setFocusableInTouchMode(true);
    requestFocus();

    videoView = new VideoView(context);
    addView(videoView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    videoView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.click();
      }
    });
    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressPoll);
        // The last poll may fall short of the end, so the whole is reported before completion.
        listener.progress(videoView.getDuration(), 1f);
        listener.completed();
      }
    });
    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        handler.removeCallbacks(progressPoll);
        listener.error();
        // Handled, so VideoView shows no dialog of its own.
        return true;
      }
    });

    skipControl = new TextView(context);
    skipControl.setText("Skip");
    skipControl.setTextColor(Color.WHITE);
    skipControl.setPadding(24, 24, 24, 24);
    addView(skipControl, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    skipControl.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.skip(videoView.getCurrentPosition());
      }
    });

    // The cached file plays unless streaming is forced; without it the URL is streamed.
    VASTModel.MediaFile mediaFile = model.getPickedMediaFile();
    if (model.isFileCached() && !model.getVideoDisplayOptions().forceStreaming) {
      videoView.setVideoPath(mediaFile.getCachedPath());
    } else {
      videoView.setVideoURI(Uri.parse(mediaFile.getUrl()));
    }
    videoView.start();
    handler.post(progressPoll);
  }

  /**
   * Pauses playback and keeps the position for resume.
   */
  public void stop() {
    handler.removeCallbacks(progressPoll);
    stoppedPosition = videoView.getCurrentPosition();
    videoView.pause();
  }

  /**
   * Plays on from where stop left off and reports the resume.
   */
  public void resume() {
    videoView.seekTo(stoppedPosition);
    videoView.start();
    handler.post(progressPoll);
    listener.resume();
  }

  public boolean isPlaying() {
    return videoView.isPlaying();
  }

  public void hideControls() {
    skipControl.setVisibility(View.GONE);
  }

  /**
   * While set, the back key closes the video (reported as hide) instead of reaching the activity.
   */
  public void setInterceptKeyEvents(boolean intercept) {
    interceptKeyEvents = intercept;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (interceptKeyEvents && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      if (event.getAction() == KeyEvent.ACTION_UP) {
        listener.hide();
      }
      return true;
    }
    return super.dispatchKeyEvent(event);
  }
}
