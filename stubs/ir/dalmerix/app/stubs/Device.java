package ir.dalmerix.app.stubs;

import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for what a phone has installed before the app starts: a current WebView package, which
 * Capacitor's Bridge checks, and the MediaStore provider. Call before the activity is created.
 */
public final class Device {
    private Device() {
    }

    public static void prepare() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.7339.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }
}
