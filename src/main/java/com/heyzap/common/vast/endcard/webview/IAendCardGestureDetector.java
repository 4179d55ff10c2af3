/*
 * Turns raw touch events on one view into ad-gesture reports and click callbacks. The built-in
 * long press is switched off and replaced by a 6-second timer, armed on finger down and cancelled
 * on finger up or cancel. If the timer fires, the report listener records a long press. Moves
 * inside the view are forwarded to the GestureDetector, while moves outside reset the report
 * listener. Finger up notifies the click listener and then ends gesture detection.
 */
package com.heyzap.common.vast.endcard.webview;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.heyzap.inneractive.api.ads.sdk.util.IAlog;

class IAendCardGestureDetector extends
		GestureDetector {

	interface IAclickListener {
		void onClickOccurs();
		void onResetClick();
		boolean wasClicked();
	}

	/**
	 * Coordinates are view-relative and the edges count as inside: for a 100x50 view, x=100, y=50
	 * passes, while x=-1 or y=50.5 fails.
	 */
	boolean isMotionEventInView(MotionEvent event, View view) {
		if (event == null || view == null) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		if (x < 0 || x > view.getWidth() || y < 0 || y > view.getHeight()) {
			return false;
		}
		return true;
	}

	/**
	 * The no-argument Handler posts to the looper of the thread that builds this detector, so the
	 * long-press runnable runs there.
	 */
	final Handler mHandler = new Handler();
	static final long LONG_PRESS_MILLISECONDS_DURATION = 6000; //6 seconds

	Runnable mLongPressedRunnable;

	private IAendCardReportGestureListener mAdGestureListener;
	private final View mView;
	private IAclickListener mClickListener;

	IAendCardGestureDetector(Context context, View view) {
		this(context, view, new IAendCardReportGestureListener(view));
	}

	IAendCardGestureDetector(Context context, final View view,
			IAendCardReportGestureListener adGestureListener) {
		super(context, adGestureListener);
		mAdGestureListener = adGestureListener;
		mView = view;
		setIsLongpressEnabled(false);

		mLongPressedRunnable = new Runnable() {

			@Override
			public void run() {
				IAlog.v("long press detected");
				setLongPressAdFlaggingGesture();
			}

		};

	}



	void resetAdFlaggingGesture() {
		mAdGestureListener.reset();
	}

	void sendTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onTouchEvent(event);
			// Flags a long press if the finger is not lifted in time
			mHandler.postDelayed(mLongPressedRunnable,
					LONG_PRESS_MILLISECONDS_DURATION);
			break;
			
		case MotionEvent.ACTION_MOVE:
			if (isMotionEventInView(event, mView)) {
				onTouchEvent(event);
			}
			else {
				resetAdFlaggingGesture();
			}
			break;
		// Finger up is not passed to onTouchEvent; the click is reported directly, before the
		// timer is cleared and detection is finished.
		case MotionEvent.ACTION_UP:
			if (mClickListener != null) {
				mClickListener.onClickOccurs();
			}
			else {
				IAlog.v("onClickOccurs() is not registered.");
			}

			mHandler.removeCallbacks(mLongPressedRunnable);
			mAdGestureListener.finishGestureDetection();
			break;

		case MotionEvent.ACTION_CANCEL:
			mHandler.removeCallbacks(mLongPressedRunnable);
			break;
		}
	}

	void setClickListener(IAclickListener listener) {
		mClickListener = listener;
	}

	void setLongPressAdFlaggingGesture() {
		mAdGestureListener.longPress();
	}
}
