package ir.dalmerix.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.Size;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Turns one picked content URI into a file inside the app cache, reachable at a stable
 * same-origin path (see {@link #WEB_PREFIX}).
 *
 * Images whose type is not a common web image type, or whose longest edge exceeds
 * {@link #MAX_EDGE}, are redrawn (downscaled and re-encoded as JPEG, or PNG when they have
 * alpha); if that fails they are copied as they are. Videos are copied as-is unless they
 * exceed {@link #MAX_VIDEO_COPY_BYTES}, in which case the original URI is kept.
 *
 * One directory per file under {@code cache/picked/<id>/}.
 */
final class PickedMedia {

    private static final String TAG = "DalmeRixPick";

    /** Longest edge after the redraw. */
    static final int MAX_EDGE = 2560;

    private static final int JPEG_QUALITY = 92;

    /** Larger videos are not copied; the original URI is used instead. */
    private static final long MAX_VIDEO_COPY_BYTES = 64L * 1024 * 1024;

    private static final String DIR = "picked";

    /** Picked files older than this whose ids no delivery references are swept. */
    private static final long SWEEP_AFTER_MS = 24L * 60 * 60 * 1000;

    /** Image types that are kept as they are unless they are too large. */
    private static final Set<String> WEB_IMAGE_TYPES = Set.of(
            "image/jpeg",
            "image/png",
            "image/webp",
            "image/gif",
            "image/bmp"
    );

    /** Same-origin path prefix the staged files are served under. */
    static final String WEB_PREFIX = "/__dalmerix__/" + DIR + "/";

    private PickedMedia() {}

    /** One finished file: the cache file and everything the bridge response carries about it. */
    static final class Prepared {

        /** null when {@link #original} is used as it is (an oversized video). */
        final File file;
        /** null when {@link #file} was produced. */
        final Uri original;
        final String id;
        final String name;
        final String type;
        final long size;

        private Prepared(File file, Uri original, String id, String name, String type, long size) {
            this.file = file;
            this.original = original;
            this.id = id;
            this.name = name;
            this.type = type;
            this.size = size;
        }

        /** A content URI for the file, via this app's {@link FileProvider}, or the original URI. */
        Uri contentUri(Context context) {
            if (file == null) {
                return original;
            }
            String authority = context.getPackageName() + ".fileprovider";
            return FileProvider.getUriForFile(context, authority, file);
        }

        /** The entry stored for this file in a delivery. */
        PickStore.PickedFile record() {
            return new PickStore.PickedFile(id, name, type, size);
        }
    }

    // ---- preparing -----------------------------------------------------------------------

    /** Copy (and possibly redraw) one picked file into the cache. The caller's thread does the I/O. */
    static Prepared prepare(Context context, Uri uri, MediaKind kind) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        Meta meta = Meta.read(resolver, uri);
        // With no known type, the requested kind decides; empty type plus VIDEOS counts as a
        // video.
        boolean isVideo = meta.type.startsWith("video/")
                || (meta.type.isEmpty() && kind == MediaKind.VIDEOS);
        if (isVideo) {
            if (meta.size > MAX_VIDEO_COPY_BYTES) {
                // An unknown size (-1) is never over the limit, so that video is copied.
                return new Prepared(null, uri, null, meta.name, meta.type, meta.size);
            }
            // mp4 is only the extension used when the type names none.
            return copy(context, uri, meta, meta.nameWithExtension("mp4"), meta.type);
        }
        // Any type outside WEB_IMAGE_TYPES, an empty one included, gets a redraw attempt.
        if (needsRedraw(resolver, uri, meta)) {
            try {
                return redraw(context, uri, meta);
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                // Any failure of the redraw falls back to a plain copy.
                Log.w(TAG, "Could not redraw a picked photo; sending it as it is", e);
            }
        }
        // The copy keeps meta.type, which may be empty; copy then derives it from the name.
        return copy(context, uri, meta, meta.nameWithExtension("jpg"), meta.type);
    }

    /**
     * True for any type outside {@link #WEB_IMAGE_TYPES}, and for web images whose longest
     * edge exceeds {@link #MAX_EDGE}. Only the bounds are decoded for that check.
     */
    private static boolean needsRedraw(ContentResolver resolver, Uri uri, Meta meta) {
        if (!WEB_IMAGE_TYPES.contains(meta.type)) {
            return true;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                // A stream that cannot be opened skips the redraw. The copy that follows then
                // reports the failure.
                return false;
            }
            BitmapFactory.decodeStream(in, null, bounds);
        } catch (IOException | RuntimeException e) {
            return false;
        }
        // A failed bounds decode leaves both edges at -1, so no redraw is done.
        return Math.max(bounds.outWidth, bounds.outHeight) > MAX_EDGE;
    }

    private static Prepared redraw(Context context, Uri uri, Meta meta) throws IOException {
        ImageDecoder.Source source = ImageDecoder.createSource(context.getContentResolver(), uri);
        Bitmap bitmap = ImageDecoder.decodeBitmap(
                source,
                (decoder, info, src) -> {
                    // Software pixels, so the bitmap can be compressed.
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    Size size = info.getSize();
                    int longest = Math.max(size.getWidth(), size.getHeight());
                    if (longest > MAX_EDGE) {
                        // For example, 4000x3000 gives a scale of 0.64 and a size of 2560x1920.
                        // Math.max keeps extreme ratios from rounding an edge to 0: 10000x1
                        // becomes 2560x1.
                        double scale = (double) MAX_EDGE / longest;
                        decoder.setTargetSize(
                                Math.max(1, (int) Math.round(size.getWidth() * scale)),
                                Math.max(1, (int) Math.round(size.getHeight() * scale)));
                    }
                }
        );
        try {
            boolean alpha = bitmap.hasAlpha();
            // Alpha is kept by PNG. PNG is lossless and ignores the quality argument.
            Bitmap.CompressFormat format = alpha ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            String type = alpha ? "image/png" : "image/jpeg";
            String name = meta.baseName() + (alpha ? ".png" : ".jpg");
            String id = UUID.randomUUID().toString();
            // A fresh id per file, so each one gets its own directory.
            File file = newFile(context, id, name);
            try (OutputStream out = new FileOutputStream(file)) {
                if (!bitmap.compress(format, JPEG_QUALITY, out)) {
                    throw new IOException("The photo could not be encoded");
                }
            }
            return new Prepared(file, null, id, name, type, file.length());
        } finally {
            // Frees the pixels even when encoding throws.
            bitmap.recycle();
        }
    }

    private static Prepared copy(Context context, Uri uri, Meta meta, String name, String type)
            throws IOException {
        String id = UUID.randomUUID().toString();
        File file = newFile(context, id, name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("The picked file cannot be opened");
            }
            // Streams in 64 KiB chunks, so large videos never sit in memory whole.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | RuntimeException e) {
            // A partial copy is removed; the failure reaches the caller as an IOException.
            file.delete();
            // Runtime failures, such as a provider throwing, are wrapped so callers handle only
            // IOException.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        String resolvedType = type.isEmpty() ? Meta.typeFromName(name) : type;
        return new Prepared(file, null, id, name, resolvedType == null ? "" : resolvedType,
                file.length());
    }

    /** cache/picked/&lt;id&gt;/ — one directory per file keeps the display name unmangled. */
    private static File newFile(Context context, String id, String name) throws IOException {
        File directory = new File(new File(context.getCacheDir(), DIR), id);
        // An existing directory is reused; failing to create one aborts before any write.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        return new File(directory, name);
    }

    // ---- web access ----------------------------------------------------------------------

    /** The stable same-origin path of one staged file. */
    static String webPath(String id, String name) {
        // The name is percent-encoded for the path. For example, "my photo.jpg" becomes
        // "my%20photo.jpg".
        return WEB_PREFIX + id + "/" + Uri.encode(name);
    }

    /**
     * Resolve a {@link #WEB_PREFIX} path to its single staged file; anything else is null.
     * Only the id segment is used, and its directory must hold exactly one file.
     */
    static File resolveWebPath(Context context, String path) {
        if (path == null || !path.startsWith(WEB_PREFIX)) {
            return null;
        }
        String rest = path.substring(WEB_PREFIX.length());
        int slash = rest.indexOf('/');
        // Everything after the id is ignored. For example, WEB_PREFIX + id + "/anything" resolves
        // to the same file.
        String id = slash < 0 ? rest : rest.substring(0, slash);
        // The id must be exactly 36 hex digits or dashes, the form UUID.toString produces. A
        // segment such as ".." never matches.
        if (!ID.matcher(id).matches()) {
            return null;
        }
        File directory = new File(new File(context.getCacheDir(), DIR), id);
        File[] children = directory.listFiles();
        // A directory with no file, several files or a subdirectory yields null.
        return children != null && children.length == 1 && children[0].isFile()
                ? children[0] : null;
    }

    private static final Pattern ID = Pattern.compile(
            "^[0-9a-f-]{36}$");

    // ---- housekeeping --------------------------------------------------------------------

    /** Delete staged files that are old enough and that no delivery references anymore. */
    static void sweep(Context context) {
        File root = new File(context.getCacheDir(), DIR);
        File[] directories = root.listFiles();
        if (directories == null) {
            return;
        }
        // Read once before the loop; the ids of a live delivery are never swept.
        List<String> protectedIds = PickStore.heldFileIds(context);
        long cutoff = System.currentTimeMillis() - SWEEP_AFTER_MS;
        for (File directory : directories) {
            // Age is judged by the directory's own timestamp, which is 24 hours here.
            if (protectedIds.contains(directory.getName()) || directory.lastModified() > cutoff) {
                continue;
            }
            deleteTree(directory);
        }
    }

    private static void deleteTree(File directory) {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // Children go first because File.delete fails on a non-empty directory.
        directory.delete();
    }

    // ---- provider metadata ---------------------------------------------------------------

    /** What OpenableColumns and the resolver know about one content URI, in one place. */
    private static final class Meta {

        final String name;
        /** Lower-case MIME type; empty when neither the provider nor the name knows one. */
        final String type;
        final long size;

        private Meta(String name, String type, long size) {
            this.name = name;
            this.type = type;
            this.size = size;
        }

        static Meta read(ContentResolver resolver, Uri uri) {
            String name = null;
            long size = -1L;
            try (Cursor cursor = resolver.query(
                    uri,
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                    null,
                    null,
                    null
            )) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (nameColumn >= 0 && !cursor.isNull(nameColumn)) {
                        name = cursor.getString(nameColumn);
                    }
                    if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) {
                        size = cursor.getLong(sizeColumn);
                    }
                }
            } catch (RuntimeException e) {
                // A misbehaving provider yields the fallbacks.
            }
            String type = resolver.getType(uri);
            // Without a usable provider type the name's extension decides.
            if (type == null || type.isEmpty() || "application/octet-stream".equals(type)) {
                type = typeFromName(name);
            }
            // Blank or missing names become "photo", so later steps always have a name.
            if (name == null || name.isBlank()) {
                name = "photo";
            }
            // Locale.ROOT keeps lower-casing independent of the device language; a Turkish locale
            // would change "I".
            return new Meta(name, type == null ? "" : type.toLowerCase(Locale.ROOT), size);
        }

        /** The display name without any extension, made safe and at most 60 characters long. */
        String baseName() {
            int dot = name.lastIndexOf('.');
            // dot > 0 keeps names that only start with a dot whole. For example, "IMG.final.JPG"
            // gives "IMG.final".
            String base = dot > 0 ? name.substring(0, dot) : name;
            // Each run of characters other than letters, digits, dot, underscore or dash becomes
            // one dash. For example, "my photo (1)" turns into "my-photo-1-".
            base = UNSAFE_NAME.matcher(base).replaceAll("-");
            if (base.length() > 60) {
                base = base.substring(0, 60);
            }
            // Trimming runs after the cut to 60, so a cut that ends in a dash is still cleaned.
            // "my-photo-1-" gives "my-photo-1".
            base = base.replaceAll("^[-.]+|[-.]+$", "");
            return base.isEmpty() ? "photo" : base;
        }

        /** baseName() plus an extension matching {@link #type}, or the fallback when none is known. */
        String nameWithExtension(String fallback) {
            // An empty or unknown type yields no extension, and then the fallback is used.
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            if (extension == null || extension.isEmpty()) {
                extension = fallback;
            }
            return baseName() + "." + extension.toLowerCase(Locale.ROOT);
        }

        private static String typeFromName(String name) {
            if (name == null) {
                return null;
            }
            int dot = name.lastIndexOf('.');
            // A name ending in a dot has no extension, so the type stays unknown.
            if (dot < 0 || dot == name.length() - 1) {
                return null;
            }
            String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
    }

    private static final Pattern UNSAFE_NAME =
            Pattern.compile("[^\\p{L}\\p{N}._-]+");
}
