package com.heyzap.common.vast.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;

/**
 * A video ad: the media file to play, its end card, and the URLs to request as it plays.
 */
public class VASTModel implements Serializable {

  public static class MediaFile implements Serializable {
    private final String url;
    private final String cachedPath;

    /**
     * @param cachedPath the local copy of the file, or null when it was not cached
     */
    public MediaFile(String url, String cachedPath) {
      this.url = url;
      this.cachedPath = cachedPath;
    }

    public String getUrl() {
      return url;
    }

    public String getCachedPath() {
      return cachedPath;
    }
  }

  public static class VideoClicks implements Serializable {
    private String clickThrough;
    private final ArrayList<String> clickTracking = new ArrayList<String>();

    public String getClickThrough() {
      return clickThrough;
    }

    public void setClickThrough(String clickThrough) {
      this.clickThrough = clickThrough;
    }

    public List<String> getClickTracking() {
      return clickTracking;
    }
  }

  public static class VideoDisplayOptions implements Serializable {
    /** Play the media file's URL when it was not cached. */
    public boolean allowStreamingFallback;
    /** Play the media file's URL even when it was cached. */
    public boolean forceStreaming;
  }

  private MediaFile pickedMediaFile;
  private VASTCompanion companion;
  private final VideoClicks videoClicks = new VideoClicks();
  private final VideoDisplayOptions videoDisplayOptions = new VideoDisplayOptions();
  private final EnumMap<TrackingEvent, ArrayList<String>> tracking = new EnumMap<TrackingEvent, ArrayList<String>>(TrackingEvent.class);
  private final ArrayList<String> errorUrls = new ArrayList<String>();

  public MediaFile getPickedMediaFile() {
    return pickedMediaFile;
  }

  public void setPickedMediaFile(MediaFile pickedMediaFile) {
    this.pickedMediaFile = pickedMediaFile;
  }

  public boolean isFileCached() {
    return pickedMediaFile.getCachedPath() != null;
  }

  /**
   * The model holds one companion, which follows whichever media file was picked.
   */
  public VASTCompanion getCompanion(MediaFile mediaFile) {
    return companion;
  }

  public void setCompanion(VASTCompanion companion) {
    this.companion = companion;
  }

  public VideoClicks getVideoClicks() {
    return videoClicks;
  }

  public VideoDisplayOptions getVideoDisplayOptions() {
    return videoDisplayOptions;
  }

  public void addTracking(TrackingEvent event, String url) {
    if (!tracking.containsKey(event)) {
      tracking.put(event, new ArrayList<String>());
    }
    tracking.get(event).add(url);
  }

  public List<String> getTracking(TrackingEvent event) {
    List<String> urls = tracking.get(event);
    return urls == null ? Collections.<String>emptyList() : urls;
  }

  public List<String> getErrorUrls() {
    return errorUrls;
  }
}
