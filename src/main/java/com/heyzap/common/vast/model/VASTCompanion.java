package com.heyzap.common.vast.model;

import java.io.Serializable;

/**
 * The end card shown after the video.
 */
public class VASTCompanion implements Serializable {

  /**
   * How the resource is read: DEFAULT is a static image URL, HTML is markup, IFRAME is a page URL.
   */
  public enum CompanionType { DEFAULT, HTML, IFRAME }

  private final CompanionType type;
  private final String resource;
  private String clickThroughUrl;

  public VASTCompanion(CompanionType type, String resource) {
    this.type = type;
    this.resource = resource;
  }

  public CompanionType getType() {
    return type;
  }

  public String getResource() {
    return resource;
  }

  public String getClickThroughUrl() {
    return clickThroughUrl;
  }

  public void setClickThroughUrl(String clickThroughUrl) {
    this.clickThroughUrl = clickThroughUrl;
  }
}
