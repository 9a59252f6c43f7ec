package ir.dalmerix.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.IOException;

public class MainActivity extends BridgeActivity implements ShellClients.PageEvents {

    private static final String STATE_URL = "dalmerix.webview.url";

    /** URL of the page that failed to load; retried as-is instead of the app root. */
    private String failedUrl;

    private String lastUrl;

    private boolean rendererGone;

    /** True while super.onCreate() runs; onCreate handles the launch intent itself. */
    private boolean creating;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugin and PhotoPicking's activity-result launchers must be set up before
        // super.onCreate(). Launchers have to be registered before the activity is started.
        registerPlugin(DalmeRixPlugin.class);
        picking = new PhotoPicking(this);
        // onNewIntent is ignored while this is true. The launch intent is opened once, at the end
        // of onCreate.
        creating = true;
        super.onCreate(savedInstanceState);
        creating = false;
        // Without a bridge there is no WebView for any of the setup below.
        if (getBridge() == null) return;

        cover = new ShellCover(this, this::retryFailedPage);
        ShellClients.install(getBridge(), picking, this);

        enableWebAuthn();
        keepRendererWhilePicking();
        recoverFromRendererLoss();
        useWebHistoryForBackButton();
        handDownloadsOn();

        // Sweeping old picked files touches storage; keep it off the main thread.
        new Thread(() -> PickedMedia.sweep(getApplicationContext()), "picked-sweep").start();

        // A pending pick's page wins over the saved address. Either is used only if it is one of
        // our https pages. Otherwise the launch intent's link is opened, if there is one.
        String restored = null;
        if (savedInstanceState == null) {
            // A fresh launch drops any earlier pick handoff.
            PickStore.abandonAll(this);
        } else {
            // Prefer the page of a pending pick; fall back to the saved address.
            restored = PickStore.resumeUrl(this, getBridge().getServerUrl());
            if (restored == null) restored = savedInstanceState.getString(STATE_URL);
        }
        if (isOwnPage(restored)) navigate(restored);
        else openLink(getIntent());
    }

    @Override
    public void onDestroy() {
        if (picking != null) picking.destroy();
        if (cover != null) cover.destroy();
        super.onDestroy();
    }

    private PhotoPicking picking;
    private ShellCover cover;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link tapped while the app is open arrives here.
        if (creating) return;
        // Stored so that getIntent() returns the newest link.
        setIntent(intent);
        openLink(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String url = currentUrl();
        if (url != null) outState.putString(STATE_URL, url);
    }

    @Override
    public void onPause() {
        // Reading the URL here keeps lastUrl current for onSaveInstanceState. This matters if the
        // renderer is gone by then.
        super.onPause();
        // Record the location while the WebView is still alive.
        currentUrl();
    }

    /** The WebView's current address when it is one of ours, else the last one recorded. */
    private String currentUrl() {
        // After the renderer dies the WebView is not asked again. The last recorded address is
        // used.
        if (!rendererGone && getBridge() != null) {
            try {
                String url = getBridge().getWebView().getUrl();
                if (isOwnPage(url)) lastUrl = url;
            } catch (RuntimeException ignored) {
                // The renderer can die at any moment; fall back to the last known address.
            }
        }
        return lastUrl;
    }

    @Override
    public void pageStarted(String url) {
        failedUrl = null;
        // Each new page starts with the screen allowed to turn off. Clearing failedUrl lets
        // pageDrawn hide the cover again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void pageDrawn() {
        // The offline cover stays up while a failure is outstanding.
        if (failedUrl == null && cover != null) cover.hide();
    }

    @Override
    public void pageFailed(String url) {
        failedUrl = url;
        if (cover != null) cover.showOffline();
    }

    /** Retries the page that actually failed, or the app root when it was not one of ours. */
    private void retryFailedPage() {
        // A failed page on another host is not retried; the app root loads instead.
        String url = isOwnPage(failedUrl) ? failedUrl : getBridge().getAppUrl();
        failedUrl = null;
        navigate(url);
    }

    /** Opens the URL carried by an ACTION_VIEW intent when it points at this server. */
    private void openLink(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        Uri data = intent.getData();
        if (data != null && isOwnPage(data.toString())) navigate(data.toString());
    }

    private void navigate(String url) {
        // Recorded before loading, so the target survives even if the renderer dies before the
        // page commits.
        lastUrl = url;
        getBridge().getWebView().loadUrl(url);
    }

    private boolean isOwnPage(String url) {
        // The scheme must be exactly "https". The host must equal the server URL's host, ignoring
        // case.
        if (url == null || getBridge() == null) return false;
        Uri address = Uri.parse(url);
        String own = Uri.parse(getBridge().getServerUrl()).getHost();
        return "https".equals(address.getScheme())
                && address.getHost() != null
                && address.getHost().equalsIgnoreCase(own);
    }

    private void handDownloadsOn() {
        getBridge().getWebView().setDownloadListener((url, userAgent, disposition, mimeType, length) -> {
            Uri source = Uri.parse(url);
            String scheme = source.getScheme();

            // Web downloads are handed to a browser.
            if ("https".equals(scheme) || "http".equals(scheme)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, source)
                            .addCategory(Intent.CATEGORY_BROWSABLE));
                } catch (ActivityNotFoundException noHandler) {
                    toast(R.string.download_failed);
                }
                return;
            }
            // Schemes other than http, https and data, such as blob:, are ignored without a
            // message.
            if (!"data".equals(scheme)) return;

            // Inline data: URLs are decoded and saved straight into a shared collection.
            String type = mimeType == null || mimeType.isEmpty()
                    ? "application/octet-stream" : mimeType;
            String guessed = URLUtil.guessFileName(url, disposition, type);
            String name = SavedFiles.safeName(guessed, type);

            byte[] bytes = SavedFiles.decode(url);
            // A data: URL that cannot be decoded only shows the failure toast. So does a device
            // where direct saving is not possible.
            if (bytes == null || !SavedFiles.canSaveDirectly()) {
                toast(R.string.download_failed);
                return;
            }
            try {
                SavedFiles.saveToCollection(this, name, type, bytes);
                toast(SavedFiles.isImage(type) ? R.string.download_saved_to_gallery
                        : R.string.download_saved_to_downloads);
            } catch (IOException | RuntimeException failed) {
                toast(R.string.download_failed);
            }
        });
    }

    private void toast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** Asks for an important renderer priority so the page survives while the picker is open. */
    private void keepRendererWhilePicking() {
        // False keeps the raised priority even while the WebView is not visible, which is the case
        // while the picker covers it.
        getBridge().getWebView().setRendererPriorityPolicy(
                WebView.RENDERER_PRIORITY_IMPORTANT, false);
    }

    /**
     * Handles a dead renderer by recreating the activity instead of letting the app be killed.
     */
    private void recoverFromRendererLoss() {
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                currentUrl();
            }

            @Override
            public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
                // Set before recreate() so currentUrl() stops touching the dead WebView. Returning
                // true reports the crash as handled, so the system does not kill the app process.
                rendererGone = true;
                // A fresh Activity instance brings a fresh WebView.
                recreate();
                return true;
            }
        });
    }

    private void enableWebAuthn() {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
            WebSettingsCompat.setWebAuthenticationSupport(
                    getBridge().getWebView().getSettings(),
                    WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
        }
    }

    private void useWebHistoryForBackButton() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (getBridge().getWebView().canGoBack()) {
                    getBridge().getWebView().goBack();
                } else {
                    // Disabling first makes the dispatcher skip this callback. Without it,
                    // onBackPressed() would call straight back into this method. Enabling again
                    // keeps the history for a back press after the app is resumed.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }
}
