package com.heyzap.common.vast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.heyzap.common.vast.model.VASTModel;
import com.heyzap.sdk.ads.VASTActivity;

/**
 * Starts the video ad screen and holds the listener it reports to.
 */
public class VASTInterstitial {

  public enum VASTError { VIDEO_PLAYBACK }

  public interface VASTPlayerListener {
    void vastStart();
    void vastClick();
    void vastComplete();
    void vastIncomplete();
    void vastDismiss();
    void vastError(VASTError error);
  }

  private static VASTPlayerListener currentListener;

  /**
   * The listener of the ad shown last; VASTActivity reads it when it is created.
   */
  public static VASTPlayerListener getCurrentListener() {
    return currentListener;
  }

  public static void show(Context context, VASTModel model, VASTPlayerListener listener) {
    currentListener = listener;
    Intent intent = new Intent(context, VASTActivity.class);
    intent.putExtra("com.heyzap.vast.VASTModel", model);
    // Only an activity can start another in its own task.
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }
}
