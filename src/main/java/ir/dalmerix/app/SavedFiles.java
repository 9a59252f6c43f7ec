/*
 * Turns file data from the page into a saved file: it decodes base64 or data URLs with a 20 MB
 * cap, cleans the file name and writes either into MediaStore or into a URI the user chose.
 * saveToCollection inserts a pending MediaStore row, fills it through write and then clears the
 * pending flag; if anything fails, it deletes the row.
 */
package ir.dalmerix.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.regex.Pattern;

final class SavedFiles {
  static final String FOLDER = "DalmeRix";
  /**
   * 20 * 1024 * 1024 = 20,971,520; this caps the decoded file size and, counted in characters, the
   * HTML passed to printHtml.
   */
  static final int MAX_BYTES = 20 * 1024 * 1024;
  /**
   * Matches runs of anything other than letters, digits, dot, underscore, space and hyphen; each
   * whole run becomes a single hyphen.
   */
  private static final Pattern UNSAFE_NAME = Pattern.compile("[^\\p{L}\\p{N}._ -]+");

  private SavedFiles() {}

  static boolean canSaveDirectly() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
  }

  static byte[] decode(String data) {
    if (data == null) {
      return null;
    }
    // For input such as "data:image/png;base64,..." only the text after the first comma is
    // decoded; any other input is treated as bare base64.
    int comma = data.startsWith("data:") ? data.indexOf(',') : -1;
    String encoded = comma >= 0 ? data.substring(comma + 1) : data;
    try {
      byte[] value = Base64.decode(encoded, Base64.DEFAULT);
      // Empty results and results over MAX_BYTES return null, the same as bad base64.
      return value.length > 0 && value.length <= MAX_BYTES ? value : null;
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * Example: " my/report?.pdf " is trimmed, then "/" and "?" become hyphens, giving
   * "my-report-.pdf". An empty name, or one starting with a dot such as ".env", gets "dalmerix" in
   * front ("dalmerix.env"). A name with no dot gets an extension from the MIME type, so "report"
   * with application/pdf becomes "report.pdf".
   */
  static String safeName(String name, String type) {
    String clean = UNSAFE_NAME.matcher(name == null ? "" : name.trim()).replaceAll("-");
    if (clean.isEmpty() || clean.startsWith(".")) {
      clean = "dalmerix" + clean;
    }
    if (clean.length() > 80) {
      // Cutting to 80 characters happens before the extension is added, so a name without a dot
      // can end up longer than 80.
      clean = clean.substring(0, 80);
    }
    if (clean.indexOf('.') < 0) {
      String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
      if (extension != null) {
        clean = clean + "." + extension;
      }
    }
    return clean;
  }

  static boolean isImage(String type) {
    return type != null && type.toLowerCase(Locale.ROOT).startsWith("image/");
  }

  static String saveToCollection(Context context, String name, String type, byte[] data)
      throws IOException {
    if (!canSaveDirectly()) {
      throw new IOException("MediaStore saving needs Android 10");
    }
    // Images go to Pictures/DalmeRix, and every other type goes to Download/DalmeRix.
    boolean image = isImage(type);
    String path = (image ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS)
        + "/" + FOLDER;
    Uri collection = image
        ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        : MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, type);
    values.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
    // IS_PENDING 1 hides the new entry from other apps until its bytes are written and the flag is
    // cleared below.
    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
    ContentResolver resolver = context.getContentResolver();
    Uri uri = resolver.insert(collection, values);
    if (uri == null) {
      throw new IOException("MediaStore refused the file");
    }
    try {
      write(resolver, uri, data);
      values.clear();
      values.put(MediaStore.MediaColumns.IS_PENDING, 0);
      resolver.update(uri, values, null, null);
      return path;
    } catch (IOException | RuntimeException e) {
      // The partly written row is removed, and runtime failures are wrapped so callers only have
      // to handle IOException.
      resolver.delete(uri, null, null);
      throw e instanceof IOException ? (IOException) e : new IOException(e);
    }
  }

  static void write(ContentResolver resolver, Uri uri, byte[] data) throws IOException {
    // Mode "w" opens the target for writing, and try-with-resources closes the stream even when
    // the write throws.
    try (OutputStream output = resolver.openOutputStream(uri, "w")) {
      if (output == null) {
        throw new IOException("Cannot write " + uri);
      }
      output.write(data);
    }
  }
}
