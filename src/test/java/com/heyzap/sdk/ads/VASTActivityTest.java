/*
 * Robolectric tests of the VAST interstitial flow. model builds an ad whose media, click, error
 * and tracking URLs all point at a local analytics server. show passes that ad to
 * VASTInterstitial.show, builds the started VASTActivity from the captured intent, and records
 * every listener callback in events. Each test then fires video callbacks, taps the end card, or
 * clicks the Skip and Close controls. It asserts the callback order, whether the activity
 * finishes, what activity it started, and which URLs the server was hit on.
 */
package com.heyzap.sdk.ads;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.heyzap.common.vast.VASTInterstitial;
import com.heyzap.common.vast.endcard.webview.IAendCardWebView;
import com.heyzap.common.vast.model.TrackingEvent;
import com.heyzap.common.vast.model.VASTCompanion;
import com.heyzap.common.vast.model.VASTModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.AnalyticsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VASTActivityTest {
  private static final String CLICK_THROUGH = "https://example.com/landing";
  /**
   * The file need not exist, because the test only compares it with the path the shadowed
   * VideoView was given.
   */
  private static final String CACHED_PATH = "/data/cache/ad.mp4";

  private AnalyticsServer server;
  /**
   * Listener callbacks in order. JUnit uses a new instance per test, so each test starts empty.
   */
  private final List<String> events = new ArrayList<String>();

  @Before
  public void startServer() throws Exception {
    server = new AnalyticsServer("secret");
    server.start();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  @Test
  public void completedVideoShowsEndCardThatClicksThroughAndClosesAsComplete() throws Exception {
    VASTActivity activity = show(model(CACHED_PATH));
    ShadowVideoView video = shadowOf(find(activity.backgroundView, VideoView.class));
    assertEquals(CACHED_PATH, video.getVideoPath());
    // While the video plays, no end card is in the view tree.
    assertNull(find(activity.backgroundView, IAendCardWebView.class));

    // Completion is fired through the shadow's stored listener with a null player. The end card
    // then appears.
    video.getOnCompletionListener().onCompletion(null);
    IAendCardWebView card = find(activity.backgroundView, IAendCardWebView.class);
    // The card's HTML is loaded as base64 data, so it is decoded before checking that it holds the
    // companion markup.
    assertTrue(new String(Base64.decode(shadowOf(card).getLastLoadData().data, Base64.DEFAULT), "UTF-8")
        .contains("<b style=\"color:#c00\">Install 100%</b>"));
    shadowOf(card).performSuccessfulPageLoadClientCallbacks();

    tap(card);
    // Tapping the card opens the click-through URL as the data of the started activity.
    assertEquals(CLICK_THROUGH, shadowOf(activity).getNextStartedActivity().getDataString());
    control(activity, "Close").performClick();

    assertEquals(Arrays.asList("start", "click", "complete", "dismiss"), events);
    assertTrue(activity.isFinishing());
    // After Close, each tracking, click and close URL must have been requested. awaitHits ignores
    // order.
    awaitHits("/track/start", "/track/firstQuartile", "/track/midpoint", "/track/thirdQuartile",
        "/track/complete", "/click", "/track/close");
  }

  @Test
  public void withoutCachedFileOrStreamingDismissesAsIncompleteAtOnce() {
    // With no cached path, the activity dismisses as incomplete during setup and never adds a
    // VideoView.
    VASTActivity activity = show(model(null));

    assertEquals(Arrays.asList("incomplete", "dismiss"), events);
    assertTrue(activity.isFinishing());
    assertNull(find(activity.backgroundView, VideoView.class));
  }

  @Test
  public void skippedVideoShowsEndCardAndClosesAsIncomplete() throws Exception {
    VASTActivity activity = show(model(CACHED_PATH));

    // Skip leads to the end card, and Close then ends the ad as incomplete without a complete
    // callback.
    control(activity, "Skip").performClick();
    control(activity, "Close").performClick();

    assertEquals(Arrays.asList("incomplete", "dismiss"), events);
    awaitHits("/track/skip", "/track/close");
  }

  @Test
  public void playbackErrorReportsErrorAndDismisses() throws Exception {
    VASTActivity activity = show(model(CACHED_PATH));

    // The error listener is fired with what=1 and extra=0. The listener hears the VIDEO_PLAYBACK
    // error before incomplete and dismiss, and the error URL is hit.
    shadowOf(find(activity.backgroundView, VideoView.class)).getOnErrorListener().onError(null, 1, 0);

    assertEquals(Arrays.asList("error VIDEO_PLAYBACK", "incomplete", "dismiss"), events);
    assertTrue(activity.isFinishing());
    awaitHits("/error");
  }

  @Test
  public void defaultCompanionWithoutClickThroughIsSkippedAfterTheVideo() {
    VASTModel model = model(CACHED_PATH);
    // A DEFAULT companion with no click-through shows no end card, so completion goes straight to
    // complete and dismiss.
    model.getVideoClicks().setClickThrough(null);
    model.setCompanion(new VASTCompanion(VASTCompanion.CompanionType.DEFAULT, "https://example.com/card.png"));
    VASTActivity activity = show(model);

    shadowOf(find(activity.backgroundView, VideoView.class)).getOnCompletionListener().onCompletion(null);

    assertEquals(Arrays.asList("start", "complete", "dismiss"), events);
    assertTrue(activity.isFinishing());
    assertNull(find(activity.backgroundView, IAendCardWebView.class));
  }

  private VASTModel model(String cachedPath) {
    VASTModel model = new VASTModel();
    model.setPickedMediaFile(new VASTModel.MediaFile(server.getBaseUrl() + "/ad.mp4", cachedPath));
    model.setCompanion(new VASTCompanion(VASTCompanion.CompanionType.HTML, "<b style=\"color:#c00\">Install 100%</b>"));
    model.getVideoClicks().setClickThrough(CLICK_THROUGH);
    model.getVideoClicks().getClickTracking().add(server.getBaseUrl() + "/click");
    model.getErrorUrls().add(server.getBaseUrl() + "/error");
    for (TrackingEvent event : TrackingEvent.values()) {
      // Each event's URL ends with the enum's string form, such as /track/firstQuartile. The paths
      // passed to awaitHits depend on that.
      model.addTracking(event, server.getBaseUrl() + "/track/" + event);
    }
    return model;
  }

  private VASTActivity show(VASTModel model) {
    Application app = RuntimeEnvironment.getApplication();
    VASTInterstitial.show(app, model, new VASTInterstitial.VASTPlayerListener() {
      @Override public void vastStart() { events.add("start"); }
      @Override public void vastClick() { events.add("click"); }
      @Override public void vastComplete() { events.add("complete"); }
      @Override public void vastIncomplete() { events.add("incomplete"); }
      @Override public void vastDismiss() { events.add("dismiss"); }
      @Override public void vastError(VASTInterstitial.VASTError error) { events.add("error " + error); }
    });
    // show only starts the activity, so the test reads back the started intent and builds
    // VASTActivity from it itself.
    Intent intent = shadowOf(app).getNextStartedActivity();
    VASTActivity activity = Robolectric.buildActivity(VASTActivity.class, intent).setup().get();
    // Idles the main looper so work the activity posted during setup runs before the test acts.
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /**
   * Depth-first search that returns the view itself if it matches, otherwise the first match in
   * child order, or null if none.
   */
  private static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static View control(VASTActivity activity, String text) {
    ArrayList<View> views = new ArrayList<View>();
    // Finds views whose text contains the given string, ignoring case. get(0) throws if there is
    // no such control.
    activity.backgroundView.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
    return views.get(0);
  }

  private static void tap(View view) {
    long now = SystemClock.uptimeMillis();
    // A DOWN and an UP at (10,10) in view coordinates, sharing one down time and 50 ms apart, read
    // as a tap.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
  }

  private void awaitHits(String... paths) throws InterruptedException {
    List<String> expected = Arrays.asList(paths);
    // Polls up to 50 times, 100 ms apart, which is about 5 seconds, until every path has been hit
    // in any order. The assertion then shows the hits seen as its message.
    for (int i = 0; i < 50 && !server.getHits().containsAll(expected); i++) {
      Thread.sleep(100);
    }
    assertTrue(server.getHits().toString(), server.getHits().containsAll(expected));
  }
}
