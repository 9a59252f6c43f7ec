package ir.dalmerix.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.MessageHandler;

import ir.dalmerix.app.stubs.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The host and the page around MainActivity: the renderer's callbacks and the page's plug-in calls. */
final class Page {
    static final String SITE = "https://app.example.com";

    ActivityController<MainActivity> controller;
    /** Every script the app evaluated in the page, in order. */
    final List<String> scripts = new ArrayList<>();
    private String lastScript;
    private int callbacks;

    Page(Intent launch) {
        Device.prepare();
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    Page() {
        this(null);
    }

    /** The process dies with the activity in the background; the host starts it again from its saved state. */
    void relaunch() {
        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved).stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
    }

    MainActivity activity() {
        return controller.get();
    }

    WebView webView() {
        return activity().getBridge().getWebView();
    }

    WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    String loaded() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** Calls the plug-in as the page's JavaScript does and returns the answer given to fromNative. */
    JSONObject call(String method, String options) throws Exception {
        return answer(send(method, options));
    }

    /** Posts a plug-in call as the page does; returns its callback id. */
    String send(String method, String options) {
        String id = "cb" + ++callbacks;
        MessageHandler bridge = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"DalmeRix\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Waits for the answer to a call, as window.Capacitor.fromNative receives it. */
    JSONObject answer(String id) throws Exception {
        String marker = "\"callbackId\":\"" + id + "\"";
        runUntil(() -> scripts.stream().anyMatch(script -> script.contains(marker)));
        String script = scripts.stream().filter(s -> s.contains(marker)).findFirst().get();
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    /** Runs the main thread's due tasks, while other threads work, until done holds. */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            if (main.isIdle()) {
                Thread.sleep(2);
            } else {
                main.runOneTask();
                String script = shadowOf(webView()).getLastEvaluatedJavascript();
                if (script != null && script != lastScript) scripts.add(script);
                lastScript = script;
            }
        }
    }

    static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    static WebResourceRequest request(String method, String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return method;
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
