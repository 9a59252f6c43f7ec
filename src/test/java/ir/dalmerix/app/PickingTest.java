package ir.dalmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;

import ir.dalmerix.app.stubs.ShadowServiceWorkerController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** File inputs through the photo picker, the hand-off across process death, serving and sweeping picks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickingTest {
    private Uri[] received;
    private boolean answered;
    private final ValueCallback<Uri[]> callback = uris -> {
        received = uris;
        answered = true;
    };

    @Test
    public void imageInputsUseThePhotoPickerAndGetRedrawnFiles() throws Exception {
        Page page = new Page();
        page.call("rememberPick", "{\"href\":\"/forms/new\",\"state\":\"{}\",\"maxFiles\":4}");
        assertTrue(choose(page, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, false, "image/*", ".mp4"));
        IntentForResult picker = shadowOf(page.activity()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        assertEquals(4, picker.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));

        Uri photo = photo(page, "Holiday (1).jpg", 4000, 3000);
        Intent result = new Intent();
        result.setClipData(ClipData.newRawUri(null, photo));
        shadowOf(page.activity()).receiveResult(picker.intent, Activity.RESULT_OK, result);
        page.runUntil(() -> answered);

        assertEquals(1, received.length);
        assertEquals("ir.dalmerix.app.fileprovider", received[0].getAuthority());
        assertTrue(received[0].getPath().endsWith("/Holiday-1.jpg"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = page.activity().getContentResolver().openInputStream(received[0])) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        assertEquals(2560, bounds.outWidth);
        assertEquals(1920, bounds.outHeight);
        assertEquals("image/jpeg", bounds.outMimeType);
        page.runUntil(() -> String.join("\n", page.scripts).contains("\"done\""));
        String events = String.join("\n", page.scripts);
        assertTrue(events.contains("servasanpicker"));
        assertTrue(events.indexOf("\"preparing\"") < events.indexOf("\"done\""));

        // Cancelling answers null; documents and capture stay with Android's chooser.
        answered = false;
        choose(page, WebChromeClient.FileChooserParams.MODE_OPEN, false, "image/png");
        picker = shadowOf(page.activity()).getNextStartedActivityForResult();
        shadowOf(page.activity()).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        page.runUntil(() -> answered);
        assertNull(received);
        choose(page, WebChromeClient.FileChooserParams.MODE_OPEN, false, "application/pdf");
        choose(page, WebChromeClient.FileChooserParams.MODE_OPEN, true, "image/*");
        IntentForResult chooser;
        while ((chooser = shadowOf(page.activity()).getNextStartedActivityForResult()) != null) {
            assertNotEquals(MediaStore.ACTION_PICK_IMAGES, chooser.intent.getAction());
        }
    }

    @Test
    public void aPickThatOutlivesTheProcessIsHandedToTheRelaunchedFormOnce() throws Exception {
        Page page = new Page();
        JSONObject refused = page.call("rememberPick", "{\"href\":\"//evil.example.org/x\"}");
        assertEquals("BAD_HREF", refused.getJSONObject("error").getString("code"));
        page.call("rememberPick", "{\"href\":\"/forms/new?step=2\",\"state\":\"{\\\"title\\\":\\\"Ad\\\"}\",\"maxFiles\":1}");
        choose(page, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, false, "image/*");
        IntentForResult picker = shadowOf(page.activity()).getNextStartedActivityForResult();
        assertFalse(picker.intent.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX));
        Uri photo = photo(page, "flat.jpg", 64, 48);

        page.relaunch();
        assertEquals(Page.SITE + "/forms/new?step=2", page.loaded());
        String take = page.send("takePendingPick", "{}");
        shadowOf(page.activity()).callOnActivityResult(picker.requestCode, Activity.RESULT_OK,
                new Intent().setData(photo));
        JSONObject pick = page.answer(take).getJSONObject("data");

        assertEquals("picked", pick.getString("status"));
        assertEquals("/forms/new?step=2", pick.getString("href"));
        assertEquals("{\"title\":\"Ad\"}", pick.getString("state"));
        JSONArray files = pick.getJSONArray("files");
        assertEquals(1, files.length());
        assertEquals("image/jpeg", files.getJSONObject(0).getString("type"));
        assertTrue(files.getJSONObject(0).getString("url").matches("/__dalmerix__/picked/[0-9a-f-]{36}/flat\\.jpg"));
        assertEquals("none", page.call("takePendingPick", "{}").getJSONObject("data").getString("status"));
    }

    @Test
    public void pickedFilesAreServedOnTheSiteAndCapacitorPathsAreClosed() throws Exception {
        Page page = new Page();
        String id = UUID.randomUUID().toString();
        File file = new File(page.activity().getCacheDir(), "picked/" + id + "/my photo.png");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4, 5});
        String url = Page.SITE + "/__dalmerix__/picked/" + id + "/my%20photo.png";

        for (WebResourceResponse served : new WebResourceResponse[] {
            page.client().shouldInterceptRequest(page.webView(), Page.request("GET", url, false)),
            ShadowServiceWorkerController.client().shouldInterceptRequest(Page.request("GET", url, false))
        }) {
            assertEquals(200, served.getStatusCode());
            assertEquals("image/png", served.getMimeType());
            assertEquals("5", served.getResponseHeaders().get("Content-Length"));
            assertEquals("no-store", served.getResponseHeaders().get("Cache-Control"));
            assertEquals("nosniff", served.getResponseHeaders().get("X-Content-Type-Options"));
            assertEquals(5, served.getData().readAllBytes().length);
        }
        for (String[] closed : new String[][] {
            {"POST", url},
            {"GET", Page.SITE + "/__dalmerix__/picked/" + UUID.randomUUID() + "/x.png"},
            {"GET", Page.SITE + "/_capacitor_file_/data/user/0/secret.db"},
            {"GET", Page.SITE + "/_capacitor_content_/media/1"}
        }) {
            WebResourceResponse response = page.client().shouldInterceptRequest(page.webView(),
                    Page.request(closed[0], closed[1], false));
            assertEquals(404, response.getStatusCode());
            assertEquals(-1, response.getData().read());
        }
        assertNull(page.client().shouldInterceptRequest(page.webView(),
                Page.request("GET", "https://other.example.org/__dalmerix__/picked/" + id + "/x", false)));
    }

    @Test
    public void launchSweepsPickedFoldersOlderThanADay() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked");
        File old = new File(picked, UUID.randomUUID().toString());
        File fresh = new File(picked, UUID.randomUUID().toString());
        for (File folder : new File[] {old, fresh}) {
            new File(folder, "a.jpg").getParentFile().mkdirs();
            Files.write(new File(folder, "a.jpg").toPath(), new byte[] {1});
        }
        old.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);

        new Page();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("picked-sweep")) thread.join();
        }
        assertFalse(old.exists());
        assertTrue(new File(fresh, "a.jpg").exists());
    }

    private boolean choose(Page page, int mode, boolean capture, String... accept) {
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return mode;
            }

            @Override
            public String[] getAcceptTypes() {
                return accept;
            }

            @Override
            public boolean isCaptureEnabled() {
                return capture;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType(accept[0]);
            }
        };
        return shadowOf(page.webView()).getWebChromeClient().onShowFileChooser(page.webView(), callback, params);
    }

    /** A photo in the device's gallery, as the picker hands it on. */
    private static Uri photo(Page page, String name, int width, int height) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        Uri uri = page.activity().getContentResolver().insert(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        try (OutputStream out = page.activity().getContentResolver().openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return uri;
    }
}
