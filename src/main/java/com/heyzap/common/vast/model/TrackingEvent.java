package com.heyzap.common.vast.model;

/**
 * The linear events that have tracking URLs. The first five are reported from playback progress.
 */
public enum TrackingEvent {
  start, firstQuartile, midpoint, thirdQuartile, complete,
  resume, rewind, skip, closeLinear, close
}
