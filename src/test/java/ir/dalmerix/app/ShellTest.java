/*
 * Drives MainActivity through the Page helper by calling its WebViewClient callbacks directly,
 * then checks the shell views, loaded addresses, started intents, toasts and MediaStore rows that
 * follow. Each test builds its own Page, two of them from a launch link, and fires callbacks in
 * the order a WebView would. Each assertion therefore checks the state left by the calls before
 * it. The two helpers at the end build the fixed network error and HTTP status responses that
 * these callbacks receive.
 */
package ir.dalmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.widget.Button;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The shell's jobs around the page: offline cover, links, recreation, back button, downloads. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void failedMainFrameShowsOfflineCoverAndRetryReloadsIt() {
        Page page = new Page();
        MainActivity activity = page.activity();
        View cover = activity.findViewById(R.id.shell_cover);
        Button retry = activity.findViewById(R.id.shell_cover_retry);
        // The query string is kept so the retry check below proves that the exact failed address
        // is reloaded, not just its path or the site root.
        String failed = Page.SITE + "/orders?page=2";

        // A sub-resource error leaves the cover alone.
        page.client().onReceivedError(page.webView(), Page.request("GET", Page.SITE + "/a.css", false), error());
        page.client().onPageFinished(page.webView(), Page.SITE);
        assertEquals(View.GONE, cover.getVisibility());

        // The last argument true marks a main-frame request. Once that page finishes, the cover
        // shows its offline panel with the splash hidden.
        page.client().onReceivedError(page.webView(), Page.request("GET", failed, true), error());
        page.client().onPageFinished(page.webView(), failed);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shell_cover_offline).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.shell_cover_splash).getVisibility());
        assertEquals("Retry", retry.getText().toString());

        // Clicking disables the button and relabels it, so it cannot be pressed twice while the
        // same failed address loads again.
        retry.performClick();
        assertFalse(retry.isEnabled());
        assertEquals("Retrying…", retry.getText().toString());
        assertEquals(failed, page.loaded());

        // A start and finish of the reload with no new error in between is enough to hide the
        // cover again.
        page.client().onPageStarted(page.webView(), failed, null);
        page.client().onPageFinished(page.webView(), failed);
        assertEquals(View.GONE, cover.getVisibility());
    }

    @Test
    public void gatewayErrorsShowTheCoverAndAForeignFailureRetriesTheRoot() {
        Page page = new Page();
        View cover = page.activity().findViewById(R.id.shell_cover);
        // A 500 for an own-site main frame leaves the cover hidden here. The cover only appears in
        // the next step, with a 503 for a foreign address.
        page.client().onReceivedHttpError(page.webView(), Page.request("GET", Page.SITE + "/x", true), status(500));
        page.client().onPageFinished(page.webView(), Page.SITE + "/x");
        assertEquals(View.GONE, cover.getVisibility());

        // The foreign address is loaded first. Retry then goes to Page.SITE rather than back to
        // that foreign address.
        page.webView().loadUrl("https://other.example.org/");
        page.client().onReceivedHttpError(page.webView(),
                Page.request("GET", "https://other.example.org/", true), status(503));
        assertEquals(View.VISIBLE, cover.getVisibility());
        page.activity().findViewById(R.id.shell_cover_retry).performClick();
        assertEquals(Page.SITE, page.loaded());
    }

    @Test
    public void ownHttpsLinksOpenAtLaunchAndWhileRunning() {
        Page page = new Page(Page.link(Page.SITE + "/orders/7"));
        assertEquals(Page.SITE + "/orders/7", page.loaded());

        // The upper-case host is still accepted, and the address is loaded with its case
        // unchanged.
        page.controller.newIntent(Page.link("https://APP.example.com/news"));
        assertEquals("https://APP.example.com/news", page.loaded());
        // A foreign host and a plain http link to the own host are both ignored, so the loaded
        // address stays on the news page.
        page.controller.newIntent(Page.link("https://other.example.org/"));
        page.controller.newIntent(Page.link("http://app.example.com/plain"));
        assertEquals("https://APP.example.com/news", page.loaded());
    }

    @Test
    public void recreationReloadsTheSavedAddressUnlessAPickIsPending() throws Exception {
        Page page = new Page();
        page.controller.newIntent(Page.link(Page.SITE + "/orders/7"));
        // Recreation reloads the address last opened by newIntent, not the launch address.
        page.controller.recreate();
        assertEquals(Page.SITE + "/orders/7", page.loaded());

        // While a pick request is pending, recreation loads the remembered relative href resolved
        // against the site: "/forms/new?step=2" becomes Page.SITE + "/forms/new?step=2", instead
        // of /orders/7.
        page.call("rememberPick", "{\"href\":\"/forms/new?step=2\",\"state\":\"{}\"}");
        PickStore.startRequest(page.activity(), MediaKind.IMAGES, false);
        page.controller.recreate();
        assertEquals(Page.SITE + "/forms/new?step=2", page.loaded());
    }

    @Test
    public void rendererLossRecreatesTheActivityOnTheLastAddress() {
        Page page = new Page(Page.link(Page.SITE + "/cart"));
        MainActivity before = page.activity();
        boolean handled = page.client().onRenderProcessGone(page.webView(), new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        });
        // Returning true keeps the app process alive after the renderer dies. The WebView would
        // kill the process if this returned false.
        assertTrue(handled);
        // Running the queued main-looper work is what swaps in the new activity, and that activity
        // reloads /cart.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, page.activity());
        assertEquals(Page.SITE + "/cart", page.loaded());
    }

    @Test
    public void backGoesBackInWebHistoryElseFinishes() {
        Page page = new Page();
        shadowOf(page.webView()).setCanGoBack(true);
        page.activity().getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(page.webView()).getGoBackInvocations());
        assertFalse(page.activity().isFinishing());

        shadowOf(page.webView()).setCanGoBack(false);
        page.activity().getOnBackPressedDispatcher().onBackPressed();
        // With no web history, back finishes the activity instead of going back.
        assertTrue(page.activity().isFinishing());

        // Back on the first page may only move the task away; back keeps using the history after.
        shadowOf(page.webView()).setCanGoBack(true);
        page.activity().getOnBackPressedDispatcher().onBackPressed();
        // The count rising from 1 to 2 shows the back callback is still registered after the
        // finishing path ran.
        assertEquals(2, shadowOf(page.webView()).getGoBackInvocations());
    }

    @Test
    public void downloadsGoToABrowserOrAreSavedFromDataUrls() throws Exception {
        Page page = new Page();
        DownloadListener downloads = shadowOf(page.webView()).getDownloadListener();
        // An https download is handed on as a browsable intent carrying the same address.
        downloads.onDownloadStart("https://app.example.com/invoice.pdf", "UA", null, "application/pdf", 10);
        Intent browser = shadowOf(page.activity()).getNextStartedActivity();
        assertEquals("https://app.example.com/invoice.pdf", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        // A blob: address starts no activity and shows no toast.
        downloads.onDownloadStart("blob:https://app.example.com/1", "UA", null, "image/png", 10);
        assertNull(shadowOf(page.activity()).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());

        // The file name comes from the Content-Disposition header, and the expected SIZE of 7
        // equals the byte count written.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        downloads.onDownloadStart("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP),
                "UA", "attachment; filename=\"chart.png\"", "image/png", png.length);
        assertEquals("Saved to Pictures/DalmeRix", ShadowToast.getTextOfLatestToast());
        // With a null projection, the media provider returns its default columns, so the name,
        // path and size columns can be read by index.
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor row = page.activity().getContentResolver().query(images, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("chart.png", row.getString(row.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals("Pictures/DalmeRix", row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(png.length, row.getLong(row.getColumnIndex(MediaStore.MediaColumns.SIZE)));
        }

        // The text "%%%" is not valid Base64, so saving fails and only the failure toast appears.
        downloads.onDownloadStart("data:image/png;base64,%%%", "UA", null, "image/png", 3);
        assertEquals("The download could not be saved", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a host-lookup failure, the kind of error a device without a network gives.
     */
    private static WebResourceError error() {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return android.webkit.WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
    }

    /**
     * Builds a response with the given status, the reason "Error", no headers and no body.
     */
    private static WebResourceResponse status(int code) {
        return new WebResourceResponse("text/html", "utf-8", code, "Error", Map.of(), null);
    }
}
