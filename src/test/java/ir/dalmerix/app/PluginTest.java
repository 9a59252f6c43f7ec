package ir.dalmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.print.PrintAttributes;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.WebView;

import ir.dalmerix.app.stubs.ShadowPrintManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The DalmeRix plug-in's methods, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    @Test
    public void infoReportsVersionAndFeatures() throws Exception {
        JSONObject data = new Page().call("info", "{}").getJSONObject("data");
        assertEquals("1.0", data.getString("versionName"));
        assertEquals(1, data.getInt("versionCode"));
        assertTrue(data.getBoolean("photoPicker"));
        assertEquals("photoPicker", data.getJSONArray("features").getString(0));
        assertTrue(data.has("installer"));
    }

    @Test
    public void keepAwakeSetsAndClearsTheFlagAndANewPageClearsIt() throws Exception {
        Page page = new Page();
        page.call("keepAwake", "{\"on\":true}");
        assertTrue(keptOn(page));
        page.call("keepAwake", "{\"on\":false}");
        assertFalse(keptOn(page));
        page.call("keepAwake", "{\"on\":true}");
        page.client().onPageStarted(page.webView(), Page.SITE + "/next", null);
        assertFalse(keptOn(page));
    }

    @Test
    public void saveFileStoresUnderASafeNameInDownloads() throws Exception {
        Page page = new Page();
        String data = Base64.encodeToString("a,b\n1,2\n".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        JSONObject answer = page.call("saveFile",
                "{\"data\":\"" + data + "\",\"name\":\"report: May\",\"type\":\"text/csv\"}");
        assertEquals("Download/DalmeRix", answer.getJSONObject("data").getString("folder"));

        Uri downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor row = page.activity().getContentResolver().query(downloads, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("report- May.csv", row.getString(row.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(0, row.getInt(row.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)));
            Uri item = Uri.withAppendedPath(downloads, row.getString(0));
            try (InputStream in = page.activity().getContentResolver().openInputStream(item)) {
                assertEquals("a,b\n1,2\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }

        JSONObject empty = page.call("saveFile", "{\"data\":\"\",\"name\":\"x.txt\"}");
        assertEquals("BAD_DATA", empty.getJSONObject("error").getString("code"));
    }

    @Test
    public void printHtmlLaysThePageOutOffScreenAndPrintsOnA4() throws Exception {
        Page page = new Page();
        JSONObject empty = page.call("printHtml", "{\"html\":\"\"}");
        assertEquals("BAD_HTML", empty.getJSONObject("error").getString("code"));

        // The plug-in lays the html out in its own WebView; the renderer reports it finished.
        String printing = page.send("printHtml", "{\"html\":\"<h1>Invoice 7</h1>\",\"title\":\"Invoice 7\"}");
        page.runUntil(() -> printView(page) != null);
        WebView view = printView(page);
        assertEquals("<h1>Invoice 7</h1>", shadowOf(view).getLastLoadDataWithBaseURL().data);
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
        assertTrue(page.answer(printing).getBoolean("success"));
        assertEquals("Invoice 7", ShadowPrintManager.jobName);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, ShadowPrintManager.attributes.getMediaSize());
    }

    @Test
    public void openExternalStartsABrowserForWebAddressesOnly() throws Exception {
        Page page = new Page();
        page.call("openExternal", "{\"url\":\"https://shop.example.org/help\"}");
        Intent started = shadowOf(page.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://shop.example.org/help", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

        JSONObject refused = page.call("openExternal", "{\"url\":\"javascript:alert(1)\"}");
        assertEquals("BAD_URL", refused.getJSONObject("error").getString("code"));
    }

    private static boolean keptOn(Page page) {
        int flags = page.activity().getWindow().getAttributes().flags;
        return (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static WebView printView(Page page) {
        try {
            Field field = DalmeRixPlugin.class.getDeclaredField("printView");
            field.setAccessible(true);
            return (WebView) field.get(page.activity().getBridge().getPlugin("DalmeRix").getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
