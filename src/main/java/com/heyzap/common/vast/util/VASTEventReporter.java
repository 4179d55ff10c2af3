package com.heyzap.common.vast.util;

import android.content.Context;

import com.heyzap.common.vast.model.TrackingEvent;
import com.heyzap.common.vast.model.VASTModel;
import com.heyzap.internal.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests the model's tracking URLs. Each request is a GET made off the main thread, one at a
 * time in the order of the events, and its answer is ignored.
 */
public class VASTEventReporter {
  private static final ExecutorService requests = Executors.newSingleThreadExecutor();

  private final VASTModel model;
  private final EnumSet<TrackingEvent> reported = EnumSet.noneOf(TrackingEvent.class);

  public VASTEventReporter(Context context, VASTModel model) {
    this.model = model;
  }

  /**
   * Each event is reported once; later calls for it do nothing.
   */
  public void processEvent(TrackingEvent event) {
    if (reported.add(event)) {
      fire(model.getTracking(event));
    }
  }

  /**
   * Reports start once playback has begun and each quartile the fraction has reached.
   */
  public void processProgress(float fraction) {
    if (fraction > 0) processEvent(TrackingEvent.start);
    if (fraction >= 0.25f) processEvent(TrackingEvent.firstQuartile);
    if (fraction >= 0.5f) processEvent(TrackingEvent.midpoint);
    if (fraction >= 0.75f) processEvent(TrackingEvent.thirdQuartile);
    if (fraction >= 1f) processEvent(TrackingEvent.complete);
  }

  public void processClick() {
    fire(model.getVideoClicks().getClickTracking());
  }

  public void processError() {
    fire(model.getErrorUrls());
  }

  private void fire(List<String> urls) {
    final List<String> toRequest = new ArrayList<String>(urls);
    if (toRequest.isEmpty()) {
      return;
    }
    requests.execute(new Runnable() {
      @Override
      public void run() {
        for (String url : toRequest) {
          try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            Logger.debug("VASTEventReporter - " + connection.getResponseCode() + " " + url);
            connection.disconnect();
          } catch (Exception e) {
            Logger.debug("VASTEventReporter - failed " + url + ": " + e);
          }
        }
      }
    });
  }
}
