package ir.dalmerix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Decoding and naming what is saved. */
@RunWith(RobolectricTestRunner.class)
public class SavedFilesTest {

    @Test
    public void decodeTakesBase64OrDataUrlsUpToTwentyMegabytes() {
        byte[] bytes = {1, 2, 3};
        assertArrayEquals(bytes, SavedFiles.decode("AQID"));
        assertArrayEquals(bytes, SavedFiles.decode("data:application/octet-stream;base64,AQID"));
        assertNull(SavedFiles.decode(null));
        assertNull(SavedFiles.decode(""));
        assertNull(SavedFiles.decode("data:,"));
        assertNull(SavedFiles.decode("!!not base64!!"));
        assertNull(SavedFiles.decode(Base64.encodeToString(new byte[SavedFiles.MAX_BYTES + 1], Base64.NO_WRAP)));
    }

    @Test
    public void safeNameKeepsLettersAndAddsTheTypesExtension() {
        assertEquals("گزارش ماه.pdf", SavedFiles.safeName("گزارش ماه.pdf", "application/pdf"));
        assertEquals("a-b.png", SavedFiles.safeName(" a/b ", "image/png"));
        assertEquals("dalmerix..-etc-passwd", SavedFiles.safeName("../etc/passwd", "text/plain"));
        assertEquals("dalmerix.png", SavedFiles.safeName(null, "image/png"));
        assertEquals("x".repeat(80) + ".txt", SavedFiles.safeName("x".repeat(200) + ".txt", "text/plain"));
    }
}
