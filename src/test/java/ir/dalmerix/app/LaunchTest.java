package ir.dalmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ir.dalmerix.app.stubs.Device;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the host creates MainActivity, the bridge loads the site under the splash cover. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchLoadsTheSiteUnderTheCoverUntilThePageIsDrawn() {
        Device.prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();

        assertEquals("https://app.example.com", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("DalmeRix"));
        View cover = activity.findViewById(R.id.shell_cover);
        View progress = activity.findViewById(R.id.shell_cover_progress);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shell_cover_splash).getVisibility());
        assertEquals(View.GONE, progress.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertEquals(View.VISIBLE, progress.getVisibility());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "https://app.example.com/", null);
        client.onPageFinished(webView, "https://app.example.com/");
        assertEquals(View.GONE, cover.getVisibility());
    }
}
