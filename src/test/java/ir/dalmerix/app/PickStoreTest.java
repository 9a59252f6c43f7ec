package ir.dalmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the pick hand-off store. */
@RunWith(RobolectricTestRunner.class)
public class PickStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("dalmerix.pick", Context.MODE_PRIVATE);
    private final List<JSObject> answers = new ArrayList<>();

    @Before
    public void startClean() {
        PickStore.abandonAll(context);
    }

    @Test
    public void entriesExpireAfterThirtyMinutesOrWhenDatedAhead() {
        long now = System.currentTimeMillis();
        storeForm(now - 29 * 60_000L);
        assertEquals(3, PickStore.requestedMaxFiles(context));
        storeForm(now - 31 * 60_000L);
        assertEquals(0, PickStore.requestedMaxFiles(context));
        assertFalse(prefs.contains("form"));
        storeForm(now + 60_000L);
        assertEquals(0, PickStore.requestedMaxFiles(context));
    }

    @Test
    public void aDeliveryIsCollectedOnce() throws Exception {
        PickStore.rememberForm(context, "/f", "s", 2);
        PickStore.startRequest(context, MediaKind.VIDEOS, true);
        assertEquals("https://app.example.com/f", PickStore.resumeUrl(context, "https://app.example.com/x?y"));
        PickStore.deliver(context, PickStore.Status.PICKED, List.of(new PickStore.PickedFile("id1", "a b.mp4", "video/mp4", 9)));
        PickStore.take(context, answers::add);
        PickStore.take(context, answers::add);

        assertEquals("picked", answers.get(0).getString("status"));
        assertEquals("/f", answers.get(0).getString("href"));
        assertEquals("/__dalmerix__/picked/id1/a%20b.mp4", answers.get(0).getJSONArray("files").optJSONObject(0).optString("url"));
        assertEquals("none", answers.get(1).getString("status"));
        assertNull(PickStore.resumeUrl(context, "https://app.example.com"));
    }

    @Test
    public void takersWaitWhilePreparingAndAreAnsweredOnDeliveryOrAbandon() {
        PickStore.setPreparing(true);
        PickStore.take(context, answers::add);
        PickStore.take(context, answers::add);
        assertTrue(answers.isEmpty());
        PickStore.deliver(context, PickStore.Status.FAILED, List.of());
        assertEquals("failed", answers.get(0).getString("status"));
        assertEquals("none", answers.get(1).getString("status"));

        PickStore.startRequest(context, MediaKind.IMAGES, false);
        PickStore.take(context, answers::add);
        assertEquals(2, answers.size());
        PickStore.abandonAll(context);
        assertEquals("none", answers.get(2).getString("status"));
    }

    @Test
    public void onlyPlainPathsOnTheSiteAreRemembered() {
        assertTrue(PickStore.isSitePath("/forms/new?x=1#top"));
        assertFalse(PickStore.isSitePath("//evil.example.org/"));
        assertFalse(PickStore.isSitePath("/\\evil.example.org/"));
        assertFalse(PickStore.isSitePath("https://app.example.com/"));
        assertFalse(PickStore.isSitePath("/" + "a".repeat(2048)));
    }

    private void storeForm(long at) {
        prefs.edit().putString("form", "{\"href\":\"/f\",\"maxFiles\":3,\"at\":" + at + "}").commit();
    }
}
