/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.heyzap.internal;

import android.util.Log;

/**
 * The SDK's debug log.
 */
public class Logger {
  private static final String TAG = "Heyzap";

  public static void debug(String message) {
    Log.d(TAG, message);
  }
}
