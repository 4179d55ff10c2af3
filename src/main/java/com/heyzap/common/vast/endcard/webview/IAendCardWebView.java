/*
 * Hosts end-card markup in a transparent, non-zooming WebView with JavaScript on. loadHtmlData
 * wraps a body fragment in a fixed page and loads it as base64 data, loadIframeData builds such a
 * body around one escaped URL, and loadUrl routes "javascript:" URLs to invokeJS instead of
 * navigating. Every touch goes first to an IAendCardGestureDetector, which calls onClickOccurs on
 * finger up; that sets mClicked and forwards to the IAendCardWebViewListener, so setListener must
 * run before the first touch. The chrome client answers JavaScript dialogs itself without showing
 * any UI.
 */
package com.heyzap.common.vast.endcard.webview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.heyzap.inneractive.api.ads.sdk.util.IAJavaUtil;
import com.heyzap.inneractive.api.ads.sdk.util.IAlog;
import com.heyzap.inneractive.api.ads.sdk.util.IAreflectionHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Locale;

public class IAendCardWebView extends WebView implements IAendCardGestureDetector.IAclickListener {

	public enum IAviewState {
		LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN
	}

	private IAendCardWebViewListener mHtmlListener;

	/**
	 * Set by onClickOccurs and cleared only by onResetClick; read through wasClicked.
	 */
	boolean mClicked;

	/**
	 * Replaced on each loadHtmlData or loadUrl(url, listener) call, even when the content is null;
	 * onAdReadyDOM calls it without a null check.
	 */
	LoadListener mLoadListener;



	private IAendCardGestureDetector mGestureDetector;



	public IAendCardWebView(Context context) {
		// The WebView itself is built on the application context, while mContext keeps the
		// caller's context for asset reads in getResponseFromLocalFile.
		super(context.getApplicationContext());
		mContext = context;

		this.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		blockZoomAndScroll();
		WebSettings settings = this.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		enablePlugins(true);
		this.setFocusable(true);
		this.setBackgroundColor(Color.TRANSPARENT);

		setChromeClient(this);
		// The detector gets a report listener bound to this view and uses this view as its click
		// listener, so each finger up reaches onClickOccurs.
		mGestureDetector = new IAendCardGestureDetector(context, this, new IAendCardReportGestureListener(this));
		mGestureDetector.setClickListener(this);

		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				mGestureDetector.sendTouchEvent(event);

				// Down and up both request focus when the view lacks it; other actions leave focus
				// alone.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (v != null && !v.hasFocus()) {
						v.requestFocus();
					}
					break;
				default:
					break;
				}

				// The touch is never consumed here
				return false;

			}
		});


		// for remote debug
		try {
			// Called by reflection and only on API 19 or above; any failure is just logged. It is
			// on in a debuggable app alone.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				new IAreflectionHandler.MethodBuilder(this, "setWebContentsDebuggingEnabled").addParam(
						boolean.class, (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0).execute();
			}

		} catch (Exception e) {
			IAlog.d("Could not set web contents debugging flag");
		}

	}

	/* Blocking zoom and scroll */
	@SuppressWarnings("deprecation")
	private void blockZoomAndScroll() {
		// Block scrolling
		this.setHorizontalScrollBarEnabled(false);
		this.setHorizontalScrollbarOverlay(false);
		this.setVerticalScrollBarEnabled(false);
		this.setVerticalScrollbarOverlay(false);

		// Block zooming
		this.getSettings().setSupportZoom(false);
	}

	@Override
	public void destroy() {
		// Detaching from the parent first keeps the destroyed WebView out of the view hierarchy.
		IAJavaUtil.removeViewFromParent(this);
		super.destroy();
	}

	/**
	 * Picks the plugin call by API level: 18 and above do nothing, below 9 call
	 * setPluginsEnabled(boolean), and 9 through 17 call setPluginState with ON or OFF. Each call
	 * goes through reflection, and a failure is only logged.
	 */
	protected void enablePlugins(boolean flag) {
		// Plugin settings are left unchanged on API 18 and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {return;}

		else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			try {
				IAreflectionHandler.MethodBuilder setPluginState = new IAreflectionHandler.MethodBuilder(
						this.getSettings(), "setPluginsEnabled").
						addParam(Boolean.TYPE, flag);
				setPluginState.execute();
			} catch (Exception e) {
				IAlog.d("Failed to "
						+ (flag ? "enable" : "disable")
						+ "WebSettings plugins for IAbaseWebView.");
			}
		} else {
			try {
				IAreflectionHandler.MethodBuilder setPluginState = new IAreflectionHandler.MethodBuilder(
						this.getSettings(), "setPluginState");
				WebSettings.PluginState pluginStateInstance;
				if(flag) {
					pluginStateInstance = WebSettings.PluginState.ON;
				} else {
					pluginStateInstance = WebSettings.PluginState.OFF;
				}
				setPluginState.addParam(WebSettings.PluginState.class,
						pluginStateInstance).execute();
			} catch (Exception e) {
				IAlog.d("Failed to modify WebView plugin state.");
			}
		}
	}

	public IAendCardWebViewListener getListener() {
		return mHtmlListener;
	}

	/**
	 * Reads a whole asset file of the app as a string. On an IOException, such as a missing file,
	 * it logs and returns the empty string, so callers cannot tell a missing file from an empty
	 * one.
	 */
	String getResponseFromLocalFile(String fileName) {
		IAlog.d("Try to read response from file: " + fileName);

		String ret = "";
		AssetManager am = mContext.getAssets();
		try {
			InputStream is = am.open(fileName);
			ret = IAJavaUtil.fromStream(is);
		} catch (IOException e) {
			IAlog.d("Could not read response from file");
			IAlog.v(IAJavaUtil.stackToString(e));
		}
		return ret;
	}


	/**
	 * Expects a string starting with "javascript:"; the log line strips that prefix, so a shorter
	 * string throws before the try block. From API 19 the full string, prefix included, goes to
	 * evaluateJavascript by reflection with a callback that only logs the result; below 19 it is
	 * loaded as a URL. Example: "javascript:foo()" logs "foo()".
	 */
	void invokeJS(final String jsString) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			IAlog.v("Javascript to invoke (KitKat): "
					+ jsString.substring("javascript:".length()));
			try {
				ValueCallback<String> callback = new ValueCallback<String>() {

					@Override
					public void onReceiveValue(String result) {
						IAlog.d("Javascript callback (KitKat): " + result);
					}
				};
				new IAreflectionHandler.MethodBuilder(this, "evaluateJavascript").addParam(
						String.class, jsString).addParam(ValueCallback.class,
								callback).execute();
			} catch (Exception e) {
				IAlog.d("Failed to invoke Javascript (version above KITKAT)");
			}
		} else {
			IAlog.d("Javascript to invoke: " + jsString);
			try {
				super.loadUrl(jsString);
			} catch (Exception e) {
				IAlog.d("Failed to invoke Javascript (version below KITKAT)");
			}
		}
	}

	public void loadHtmlData(final String bodyHtml, LoadListener listener) {
		// The listener is stored before the null check, so a null body still replaces the previous
		// listener but loads nothing.
		mLoadListener = listener;
		if (bodyHtml == null) {
			return;
		}
		try {

			// Load HTML data to web view
			final String header = "<html><head><script> window.iaPreCachedAd = true; </script>" +
					"<script>var prevWindowOnError = window.onerror; window.onerror = function(err) {if (typeof prevWindowOnError === 'function') {prevWindowOnError.apply();} console.log('WINDOW.ONERROR Javascript Error: ' + err);};</script>"+
					"</head>"
					+ "<style>body{text-align:center !important; height:auto; width:auto; margin:0; padding:0; }</style>" +
					"<body id=\"iaBody\">";
			
			final String footer = "</body></html>";
			// With body "<p>hi</p>" the page is the header, then "<p>hi</p>", then
			// "</body></html>".
			String html = header + bodyHtml + footer;
			// Base64, so that '#' and '%' in the markup are not read as URL syntax.
			loadData(Base64.encodeToString(html.getBytes("UTF-8"), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
		} catch (Exception e) {
			IAlog.v("Exception occurs when loading html data");
		}
	}

	/**
	 * A null srcUrl becomes the text "null". The escaped URL sits in a single-quoted JavaScript
	 * string; the iframe is appended on window load at the window's width and is resized to the
	 * body on window resize.
	 */
	public void loadIframeData(String srcUrl, LoadListener listener) {

		String iframeScript = "<script> var ifr = document.createElement('iframe'); function setIfrDim(w, h){ /*ifr.width = w; ifr.height = h;*/ }; window.onload = function onWinLoaded() { ifr.setAttribute('src', '"
				+ escapeJsString(String.valueOf(srcUrl))
				+ "'); ifr.setAttribute('style', 'display:block; border:none; margin:0; padding:0; overflow:hidden;');"
				+ "\n ifr.width = window.innerWidth; document.body.appendChild(ifr);}; window.onresize = function() { ifr.width = document.body.clientWidth; ifr.height = document.body.clientHeight; };</script>";

		loadHtmlData(iframeScript, listener);
	}

	private static String escapeJsString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>'
					|| c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029) {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Null is ignored, and "javascript:" URLs run as script through invokeJS instead of
	 * navigating; all other URLs go to WebView.loadUrl.
	 */
	@Override
	public void loadUrl(String url) {
		if (url == null){
			return;
		}

		if (url.startsWith("javascript:")) {
			invokeJS(url);
			return;
		}

		super.loadUrl(url);
	}

	/**
	 * Calls the override above, so "javascript:" URLs given here also go to invokeJS; the listener
	 * is kept even when the url is null.
	 */
	public void loadUrl(String url, LoadListener listener) {
		mLoadListener = listener;
		if (url == null) {
			return;
		}
		try {
			this.loadUrl(url);
		} catch (Exception e) {
			IAlog.v("Exception occurs when loading iFame URL");
		}
	}


	// No commands are handled by this view
	boolean tryCommand(final URI uri) {
		return false;
	}

	@Override
	public void onClickOccurs() {
		IAlog.v("AMraid WebView click detected");
		mClicked = true;
		mHtmlListener.onClicked();
	}

	@Override
	public void onResetClick() {
		IAlog.v("AMraid WebView click reset");
		mClicked = false;
	}

	@Override
	public boolean wasClicked() {
		return mClicked;
	}




	void notifySuspiciousNoUserWebAction(Object action) {
	}

	public interface LoadListener {
		void onReady(IAendCardWebView adView);

		void onFailedLoading(IAendCardWebView adView);
	};

	public void setListener(final IAendCardWebViewListener listener) {
		mHtmlListener = listener;
	}


	/**
	 * The client is kept in mWebChromeClient as well as installed on the given WebView.
	 */
	void setChromeClient(WebView webview) {
		mWebChromeClient = new IAwebChromeClient();
		webview.setWebChromeClient(mWebChromeClient);

	}

	/**
	 * Each dialog callback returns true to tell the WebView it was handled: beforeunload is
	 * confirmed so the page may leave, while alert, confirm and prompt are cancelled without
	 * showing anything.
	 */
	class IAwebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsBeforeUnload(WebView view, String url,
				String message, JsResult result) {
			IAlog.v("onJsBeforeUnload: " + message);
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			IAlog.v("onJsAlert: " + message);
			result.cancel();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			IAlog.v("onJsConfirm: " + message);
			result.cancel();
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			IAlog.v("onJsPrompt: " + message);
			result.cancel();
			return true;
		}

		/**
		 * Returning true stops the WebView from handling the message itself once it is logged
		 * here.
		 */
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			IAlog.v("onConsoleMessage: " + consoleMessage.message());
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			IAlog.v("IAendCardWebView - onProgressChanged: "
					+ newProgress);
		}

	}

	IAwebChromeClient mWebChromeClient;
	Context mContext;

	/**
	 * Tells the load listener the page is ready; a listener must have been set by an earlier load
	 * call.
	 */
	public void onAdReadyDOM(){
		mLoadListener.onReady(this);
	}

	void onAdReadyWindowOnLoad(){

	}

}
