/*
 * Plays a VAST video ad full screen and then either fades in a companion end card or closes.
 * onCreate reads the serialized model from the launching intent and takes the current listener
 * from VASTInterstitial; the video view reports progress, clicks, skips and errors through
 * VASTAdActionListener, which forwards them to the event reporter and that listener. Completion,
 * skip and hide all go through handleVideoExit, which shows the end card if one was built and
 * otherwise calls dismiss. The completed flag and currentScreen are shared between these callbacks
 * and the lifecycle methods.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.heyzap.common.vast.VASTInterstitial;
import com.heyzap.common.vast.endcard.CompanionView;
import com.heyzap.common.vast.model.TrackingEvent;
import com.heyzap.common.vast.model.VASTCompanion;
import com.heyzap.common.vast.model.VASTModel;
import com.heyzap.common.vast.util.VASTEventReporter;
import com.heyzap.common.video.view.FullscreenVideoView;
import com.heyzap.house.abstr.AbstractActivity;
import com.heyzap.internal.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class VASTActivity extends Activity {
  private enum Screen { NONE, ENDCARD, VIDEO }

  VASTModel model = null;

  protected FrameLayout backgroundView;
  protected FullscreenVideoView videoView;
  private CompanionView companionView;

  /**
   * Set only by the video's completed callback and read in dismiss, so a skipped or failed video
   * reports vastIncomplete even if the end card is closed later.
   */
  private AtomicBoolean completed = new AtomicBoolean(false);

  private Screen currentScreen = Screen.NONE;
  /**
   * Marks a stop caused by onPause, so onResume restarts only playback that the activity itself
   * halted.
   */
  private boolean pausedByActivityState = false;

  private VASTEventReporter eventReporter;
  private VASTInterstitial.VASTPlayerListener listener;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    Intent intent = getIntent();
    model = (VASTModel)intent.getSerializableExtra("com.heyzap.vast.VASTModel");
    eventReporter = new VASTEventReporter(this, model);
    listener = VASTInterstitial.getCurrentListener();

    backgroundView = new FrameLayout(this);
    backgroundView.setBackgroundColor(Color.TRANSPARENT);
    backgroundView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(backgroundView);


    // Null when the file is not cached and neither streaming fallback nor forced streaming is set;
    // dismiss then reports incomplete and finishes before any view is shown.
    videoView = createVideoView();
    if (videoView == null) {
      dismiss();
      return;
    }

    // Built before playback so that handleVideoExit can decide between the end card and dismissing
    // just by checking companionView for null.
    createEndcardView();

    // Added directly rather than via switchToView, which does nothing while currentScreen is NONE
    // because it has no old view.
    backgroundView.addView(videoView);
    currentScreen = Screen.VIDEO;
  }

  private class VASTAdActionListener implements AbstractActivity.AdActionListener {
    AtomicBoolean firedStart = new AtomicBoolean(false);
    @Override
    public void click() {
      listener.vastClick();
      eventReporter.processClick();
      String urlToClick = model.getVideoClicks().getClickThrough();
      loadUrl(urlToClick);
    }

    @Override
    public void clickUrl(String urlToClick, String packageName) {
      //not used, just catching all.
    }

    @Override
    public void progress(int milliseconds, float fractionOfWhole) {
      eventReporter.processProgress(fractionOfWhole);
      // report the start only on the first progress update
      if(firedStart.compareAndSet(false, true)) {
        listener.vastStart();
      }
    }

    @Override
    public void completed() {
      // Set before handleVideoExit so that a dismiss from either path, immediate or from the end
      // card's close, reports vastComplete.
      completed.set(true);
      handleVideoExit();
    }

    @Override public void resume() {
      eventReporter.processEvent(TrackingEvent.resume);
    }
    @Override public void error() {
      listener.vastError(VASTInterstitial.VASTError.VIDEO_PLAYBACK);
      eventReporter.processError();
      dismiss();
    }
    @Override public void show() {}
    @Override public void hide() {
      eventReporter.processEvent(TrackingEvent.closeLinear);
      handleVideoExit();
    }
    @Override public void restart() {
      eventReporter.processEvent(TrackingEvent.rewind);
    }

    @Override
    public void skip(Integer time) {
      eventReporter.processEvent(TrackingEvent.skip);
      handleVideoExit();
    }
  }

  public void onPause() {
    super.onPause();
    if (videoView != null) {
      if (videoView.isPlaying()) {
        videoView.stop();
      }
      pausedByActivityState = true;
    }
  }

  public void onResume() {
    super.onResume();
    // Only resumes while the video screen is active; after handleVideoExit switches to the end
    // card, a pause and resume leaves the stopped video alone.
    if (currentScreen == Screen.VIDEO && videoView != null ) {
      if (!videoView.isPlaying() && pausedByActivityState)
        videoView.resume();
    }
    pausedByActivityState = false;
  }

  private void createEndcardView() {
    Logger.debug("VASTActivity - createEndcardView");
    final VASTCompanion companion = model.getCompanion(model.getPickedMediaFile());
    if(companion == null) {
      Logger.debug("VASTActivity - no endcard detected, not creating view");
      return;
    }
    // A companion without its own click-through URL falls back to the video's click-through URL.
    if(companion.getClickThroughUrl() == null) {
      companion.setClickThroughUrl(model.getVideoClicks().getClickThrough());
    }
    //dont create the view if no click url exists for a DEFAULT companion.
    if(companion.getClickThroughUrl() == null && companion.getType() == VASTCompanion.CompanionType.DEFAULT) {
      Logger.debug("VASTActivity - no clickthrough url for default creative, not creating view");
      return;
    }

    companionView = new CompanionView(this);
    companionView.loadModel(companion);
    companionView.setListener(new CompanionView.Listener() {
      @Override
      public void onClick(boolean openUrl) {
        if(openUrl) {
          String urlToClick = companion.getClickThroughUrl();
          loadUrl(urlToClick);
        }
        eventReporter.processClick();
        listener.vastClick();
      }

      @Override
      public void onReady() {}

      @Override
      public void onClose() {
        dismiss();
      }
    });
  }

  private FullscreenVideoView createVideoView() {
    // without a cached file, only stream when streaming is allowed or forced
    if(!(model.isFileCached() || model.getVideoDisplayOptions().allowStreamingFallback || model.getVideoDisplayOptions().forceStreaming)) {
      return null;
    }
    FullscreenVideoView view = new FullscreenVideoView(this, model, new VASTAdActionListener());
    view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return view;
  }

  private void handleVideoExit() {
    videoView.stop();
    videoView.hideControls();
    // Stops the video view consuming key events, so input reaches the end card or the activity
    // after playback ends.
    videoView.setInterceptKeyEvents(false);

    if (companionView != null) {
      switchToView(Screen.ENDCARD);
    } else {
      dismiss();
    }
  }

  private void dismiss() {
    // Chooses the outcome from the completed flag; vastDismiss and the close tracking event follow
    // in either case.
    if(completed.get()) {
      listener.vastComplete();
    } else {
      listener.vastIncomplete();
    }
    listener.vastDismiss();

    eventReporter.processEvent(TrackingEvent.close);
    finish();
  }

  protected void loadUrl(String urlToClick) {
    // A null URL is logged and ignored, so a click with no click-through still gets reported but
    // opens nothing.
    if (urlToClick != null) {
      Uri uri = Uri.parse(urlToClick);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      startActivity(intent);
    } else {
      Logger.debug("VASTActivity - loadUrl - url null, ignoring");
    }
  }

  protected void switchToView(Screen screen) {
    if (screen == currentScreen) {
      return;
    }

    FrameLayout oldActive = null;
    FrameLayout newActive = null;
    Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

    switch (currentScreen) {
      case VIDEO:
        oldActive = videoView;
        break;
      case ENDCARD:
        oldActive = companionView;
        break;
    }

    switch (screen) {
      case VIDEO:
        newActive = videoView;
        break;
      case ENDCARD:
        newActive = companionView;
        newActive.invalidate();
        break;
    }

    // The new view is added on top of the old one, which stays in the layout, and fades in;
    // currentScreen changes only when both views exist. For example, going from VIDEO to ENDCARD
    // places companionView over the stopped videoView.
    if (oldActive != null && newActive != null) {
      backgroundView.addView(newActive, new FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

      newActive.startAnimation(anim);
      currentScreen = screen;
    }
  }

}
