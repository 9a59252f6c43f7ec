package ir.dalmerix.app;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.Locale;
import java.util.Set;

/** Maps HTML accept values to the only Android media kinds the page is allowed to request. */
enum MediaKind {
    IMAGES,
    VIDEOS,
    IMAGES_AND_VIDEOS;

    /**
     * IMAGES, and any value not listed, map to the image-only picker.
     */
    ActivityResultContracts.PickVisualMedia.VisualMediaType pickerType() {
        switch (this) {
            case IMAGES_AND_VIDEOS:
                return ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE;
            case VIDEOS:
                return ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE;
            case IMAGES:
            default:
                return ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;
        }
    }

    /** Non-media acceptors decline the override and keep Android's native picker. */
    static MediaKind of(String[] acceptTypes) {
        // An empty accept attribute arrives as an empty string. It matches nothing and declines
        // too.
        if (acceptTypes == null || acceptTypes.length == 0) return null;

        boolean images = false;
        boolean videos = false;
        for (String accept : acceptTypes) {
            if (accept == null) return null;
            // One element may hold a comma-separated list.
            for (String raw : accept.split(",")) {
                String type = raw.trim().toLowerCase(Locale.ROOT);
                if (type.startsWith("image/") || IMAGE_EXTENSIONS.contains(type)) images = true;
                else if (type.startsWith("video/") || VIDEO_EXTENSIONS.contains(type)) videos = true;
                else return null; // audio, text, wildcard, etc. stay with the system picker.
            }
        }
        if (images && videos) return IMAGES_AND_VIDEOS;
        if (videos) return VIDEOS;
        if (images) return IMAGES;
        return null;
    }

    private static final Set<String> IMAGE_EXTENSIONS = Set.of(
            ".jpg", ".jpeg", ".png", ".webp", ".gif", ".heic", ".heif", ".avif", ".bmp");

    private static final Set<String> VIDEO_EXTENSIONS = Set.of(
            ".mp4", ".webm", ".mov", ".m4v", ".3gp");
}
