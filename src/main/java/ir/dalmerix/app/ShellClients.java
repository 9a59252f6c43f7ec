/*
 * Replaces the Capacitor bridge's WebView clients with this app's own. File chooser requests go
 * first to PhotoPicking, page progress is reported through PageEvents, and requests from the page
 * and from its service workers are offered to LocalFiles before the bridge's usual handling. Every
 * client holds the same bridge and application context.
 */
package ir.dalmerix.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

final class ShellClients {
  private ShellClients() {}

  static void install(Bridge bridge, PhotoPicking picking, PageEvents events) {
    // LocalFiles is given the application context, not the activity.
    Context context = bridge.getContext().getApplicationContext();
    bridge.getWebView().setWebChromeClient(new ChromeClient(bridge, picking));
    bridge.setWebViewClient(new ViewClient(bridge, context, events));
    try {
      // Service worker fetches are not passed to the WebView client, so the same LocalFiles and
      // local-server chain is installed for them here; if setup throws, it is skipped.
      ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
          WebResourceResponse local = LocalFiles.respond(context, bridge.getServerUrl(), request);
          if (local != null) {
            return local;
          }
          return bridge.getLocalServer().shouldInterceptRequest(request);
        }
      });
    } catch (RuntimeException ignored) {
      // Service workers then keep the WebView's default handling.
    }
  }

  /**
   * Used by ViewClient to report the main page's progress; pageDrawn can arrive twice for one
   * load, once from onPageCommitVisible and once from onPageFinished.
   */
  interface PageEvents {
    void pageStarted(String url);

    void pageDrawn();

    void pageFailed(String url);
  }

  private static final class ChromeClient extends BridgeWebChromeClient {
    private final PhotoPicking picking;

    ChromeClient(Bridge bridge, PhotoPicking picking) {
      super(bridge);
      this.picking = picking;
    }

    @Override
    public boolean onShowFileChooser(
        WebView webView,
        ValueCallback<Uri[]> callback,
        WebChromeClient.FileChooserParams params) {
      // When picking.open returns false, Capacitor's own file chooser handles the request.
      return picking.open(params, callback) || super.onShowFileChooser(webView, callback, params);
    }
  }

  private static final class ViewClient extends BridgeWebViewClient {
    private final Bridge bridge;
    private final Context context;
    private final PageEvents events;

    ViewClient(Bridge bridge, Context context, PageEvents events) {
      super(bridge);
      this.bridge = bridge;
      this.context = context;
      this.events = events;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      // A non-null response from LocalFiles serves the request; otherwise the bridge's normal
      // interception applies.
      WebResourceResponse local = LocalFiles.respond(context, bridge.getServerUrl(), request);
      return local != null ? local : super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      events.pageStarted(url);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
      super.onPageCommitVisible(view, url);
      events.pageDrawn();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      events.pageDrawn();
    }

    @Override
    public void onReceivedError(
        WebView view,
        WebResourceRequest request,
        WebResourceError error) {
      super.onReceivedError(view, request, error);
      // Only errors in the main frame count, so a failed image or script does not mark the page as
      // failed.
      if (request.isForMainFrame()) {
        events.pageFailed(request.getUrl().toString());
      }
    }

    @Override
    public void onReceivedHttpError(
        WebView view,
        WebResourceRequest request,
        WebResourceResponse response) {
      super.onReceivedHttpError(view, request, response);
      int status = response.getStatusCode();
      // Only 502, 503 and 504 on the main frame count as a failed page; a 404 or 500 page is left
      // showing as loaded.
      if (request.isForMainFrame() && status >= 502 && status <= 504) {
        events.pageFailed(request.getUrl().toString());
      }
    }
  }
}
