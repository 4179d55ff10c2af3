package com.heyzap.common.vast.endcard.webview;

import android.view.GestureDetector;
import android.view.View;

import com.heyzap.inneractive.api.ads.sdk.util.IAlog;

/**
 * Gesture listener of IAendCardGestureDetector. It only logs the ad-flagging gesture of its view:
 * a long hold, ended by lifting the finger or reset by leaving the view.
 */
class IAendCardReportGestureListener extends GestureDetector.SimpleOnGestureListener {

	private final View mView;

	IAendCardReportGestureListener(View view) {
		mView = view;
	}

	void reset() {
		IAlog.v("ad flagging gesture reset");
	}

	void finishGestureDetection() {
		IAlog.v("ad flagging gesture finished");
	}

	void longPress() {
		IAlog.v("ad flagging long press on " + mView);
	}
}
