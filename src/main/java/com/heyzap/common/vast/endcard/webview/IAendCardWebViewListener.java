package com.heyzap.common.vast.endcard.webview;

/**
 * Callbacks from IAendCardWebView to its host.
 */
public interface IAendCardWebViewListener {
	void onInternalBrowserDismissed();
	void onAdWillOpenExternalApp();
	void onClicked();

	/**
	 * Reports a web action that happened without user interaction.
	 */
	void onSuspiciousNoUserWebActionDetected(Object action);
}
