package ir.dalmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the host creates MainActivity, the bridge loads the site under the splash cover. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchLoadsTheSiteUnderTheCoverUntilThePageIsDrawn() {
        Page page = new Page();
        MainActivity activity = page.activity();

        assertEquals(Page.SITE, page.loaded());
        assertNotNull(activity.getBridge().getPlugin("DalmeRix"));
        View cover = activity.findViewById(R.id.shell_cover);
        View progress = activity.findViewById(R.id.shell_cover_progress);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shell_cover_splash).getVisibility());
        assertEquals(View.GONE, progress.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertEquals(View.VISIBLE, progress.getVisibility());

        page.client().onPageStarted(page.webView(), Page.SITE + "/", null);
        page.client().onPageFinished(page.webView(), Page.SITE + "/");
        assertEquals(View.GONE, cover.getVisibility());
    }

    @Test
    public void splashGivesWayAfterTwentySecondsWithoutAPage() {
        View cover = new Page().activity().findViewById(R.id.shell_cover);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(View.GONE, cover.getVisibility());
    }
}
