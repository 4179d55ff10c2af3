/*
 * Plays a video ad through VASTInterstitial under Robolectric, with every click and tracking URL
 * pointed at a local server. It builds a model, shows it, and creates the activity from the intent
 * that show started. It then acts for the player and the user: it completes the video, loads and
 * taps the HTML end card, and presses Close. Finally it waits for the close tracking request and
 * prints the listener callbacks and the server's hits.
 */
package com.eltenix.example;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.heyzap.common.vast.VASTInterstitial;
import com.heyzap.common.vast.endcard.webview.IAendCardWebView;
import com.heyzap.common.vast.model.TrackingEvent;
import com.heyzap.common.vast.model.VASTCompanion;
import com.heyzap.common.vast.model.VASTModel;
import com.heyzap.sdk.ads.VASTActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import stub.AnalyticsServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shows a video ad with an HTML end card, plays the media player's part (the video completes),
 * taps the end card and closes it, then prints the callbacks and the tracking requests.
 */
@RunWith(RobolectricTestRunner.class)
public class VastExample {

  @Test
  public void showVideoAd() throws Exception {
    AnalyticsServer server = new AnalyticsServer("secret");
    server.start();
    String base = server.getBaseUrl();
    VASTModel model = new VASTModel();
    // The media file is served by the local server, so the streamed URI printed below points at
    // it.
    model.setPickedMediaFile(new VASTModel.MediaFile(base + "/media/ad.mp4", null));
    model.getVideoDisplayOptions().allowStreamingFallback = true;
    model.getVideoClicks().setClickThrough("https://example.com/app");
    model.getVideoClicks().getClickTracking().add(base + "/click?ad=1");
    // Registers one tracking URL for each TrackingEvent value, with the event's string form in the
    // path, so the hits can be told apart.
    for (TrackingEvent event : TrackingEvent.values()) {
      model.addTracking(event, base + "/track/" + event + "?ad=1");
    }
    model.setCompanion(new VASTCompanion(VASTCompanion.CompanionType.HTML, "<h1>Get the app</h1>"));

    Application app = RuntimeEnvironment.getApplication();
    VASTInterstitial.show(app, model, new VASTInterstitial.VASTPlayerListener() {
      @Override public void vastStart() { System.out.println("vastStart"); }
      @Override public void vastClick() { System.out.println("vastClick"); }
      @Override public void vastComplete() { System.out.println("vastComplete"); }
      @Override public void vastIncomplete() { System.out.println("vastIncomplete"); }
      @Override public void vastDismiss() { System.out.println("vastDismiss"); }
      @Override public void vastError(VASTInterstitial.VASTError error) { System.out.println("vastError " + error); }
    });
    // show starts the activity through an intent; Robolectric records that intent, and building
    // VASTActivity from it creates the ad screen.
    VASTActivity activity = Robolectric.buildActivity(VASTActivity.class,
        shadowOf(app).getNextStartedActivity()).setup().get();
    View root = activity.findViewById(android.R.id.content);

    VideoView video = find(root, VideoView.class);
    System.out.println("streaming " + shadowOf(video).getVideoURIString());
    // Calling the completion listener acts as the media player finishing the video, which brings
    // up the end card found next.
    shadowOf(video).getOnCompletionListener().onCompletion(null);
    IAendCardWebView card = find(root, IAendCardWebView.class);
    // Fires the page-load callbacks a real WebView would send, before the card is tapped.
    shadowOf(card).performSuccessfulPageLoadClientCallbacks();
    long now = SystemClock.uptimeMillis();
    // A down event followed by an up event at (5, 5) with the same time makes a tap on the card.
    card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
    card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
    System.out.println("opened " + shadowOf(activity).getNextStartedActivity().getDataString());
    ArrayList<View> controls = new ArrayList<View>();
    // Collects views whose text contains "Close"; get(0) throws if none was found.
    root.findViewsWithText(controls, "Close", View.FIND_VIEWS_WITH_TEXT);
    controls.get(0).performClick();

    // the tracking requests are made in the background; close is the last
    for (int i = 0; i < 50 && !server.getHits().toString().contains("/track/close"); i++) Thread.sleep(100);
    System.out.println("tracking requests received: " + server.getHits());
    server.stop();
  }

  /**
   * Depth-first, pre-order search that checks the view itself before its children and returns the
   * first match of the type, or null if there is none.
   */
  private static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }
}
