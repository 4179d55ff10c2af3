package com.heyzap.common.vast.endcard;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.heyzap.common.vast.endcard.webview.IAendCardWebView;
import com.heyzap.common.vast.endcard.webview.IAendCardWebViewListener;
import com.heyzap.common.vast.model.VASTCompanion;
import com.heyzap.internal.Logger;

/**
 * The end card: the companion in an IAendCardWebView with a close control over it.
 */
public class CompanionView extends FrameLayout {

  public interface Listener {
    /**
     * The card was tapped; openUrl asks the host to open the companion's click-through URL.
     */
    void onClick(boolean openUrl);
    void onReady();
    void onClose();
  }

  private final IAendCardWebView webView;
  private Listener listener;

  public CompanionView(Context context) {
    super(context);
    setBackgroundColor(Color.BLACK);

    webView = new IAendCardWebView(context);
    // The page's end of loading is the web view's DOM-ready signal to its load listener.
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        webView.onAdReadyDOM();
      }
    });
    webView.setListener(new IAendCardWebViewListener() {
      @Override public void onInternalBrowserDismissed() {}
      @Override public void onAdWillOpenExternalApp() {}
      @Override public void onClicked() {
        listener.onClick(true);
      }
      @Override public void onSuspiciousNoUserWebActionDetected(Object action) {}
    });
    addView(webView);

    TextView closeControl = new TextView(context);
    closeControl.setText("Close");
    closeControl.setTextColor(Color.WHITE);
    closeControl.setPadding(24, 24, 24, 24);
    addView(closeControl, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    closeControl.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onClose();
      }
    });
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * HTML is loaded as it is, an IFRAME page inside an iframe, and a DEFAULT image in an img tag.
   */
  public void loadModel(VASTCompanion companion) {
    IAendCardWebView.LoadListener loadListener = new IAendCardWebView.LoadListener() {
      @Override
      public void onReady(IAendCardWebView adView) {
        listener.onReady();
      }

      @Override
      public void onFailedLoading(IAendCardWebView adView) {
        Logger.debug("CompanionView - end card failed to load");
      }
    };
    switch (companion.getType()) {
      case HTML:
        webView.loadHtmlData(companion.getResource(), loadListener);
        break;
      case IFRAME:
        webView.loadIframeData(companion.getResource(), loadListener);
        break;
      case DEFAULT:
        webView.loadHtmlData("<img src=\"" + companion.getResource() + "\" style=\"max-width:100%;max-height:100%\"/>", loadListener);
        break;
    }
  }
}
