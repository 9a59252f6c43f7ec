package ir.dalmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Which accept values reach the photo picker. */
public class MediaKindTest {

    @Test
    public void imageAndVideoAcceptValuesMapToTheirKinds() {
        assertEquals(MediaKind.IMAGES, MediaKind.of(new String[] {"image/*", ".JPG"}));
        assertEquals(MediaKind.VIDEOS, MediaKind.of(new String[] {"video/mp4, .mov"}));
        assertEquals(MediaKind.IMAGES_AND_VIDEOS, MediaKind.of(new String[] {"image/png,video/webm"}));
    }

    @Test
    public void anythingElseStaysWithAndroidsChooser() {
        assertNull(MediaKind.of(null));
        assertNull(MediaKind.of(new String[] {""}));
        assertNull(MediaKind.of(new String[] {"*/*"}));
        assertNull(MediaKind.of(new String[] {"image/*", "application/pdf"}));
        assertNull(MediaKind.of(new String[] {"image/*", null}));
    }
}
