/*
 * Keeps rows only in this provider's memory. update, delete and query ignore their selection,
 * selection arguments and sort order, unlike the device's MediaStore, which filters and orders by
 * them.
 */
package ir.dalmerix.app.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the device's MediaStore provider (authority "media"), which Robolectric lacks.
 * Rows live in memory, each with its bytes in a file of its own; a collection URI such as
 * content://media/external_primary/downloads inserts and lists, an item URI (collection/id) is
 * read, written, updated, deleted and typed.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {
        MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH,
        MediaStore.MediaColumns.IS_PENDING
    };

    private final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri collection, ContentValues values) {
        Uri item = ContentUris.withAppendedId(collection, nextId++);
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns._ID, ContentUris.parseId(item));
        rows.put(item, row);
        return item;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = rows.get(uri);
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        file(uri).delete();
        return rows.remove(uri) == null ? 0 : 1;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = rows.get(uri);
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sortOrder) {
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map.Entry<Uri, ContentValues> entry : rows.entrySet()) {
            Uri item = entry.getKey();
            if (!item.equals(uri) && !uri.equals(parentOf(item))) continue;
            ContentValues row = entry.getValue();
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = MediaStore.MediaColumns.SIZE.equals(columns[i])
                        ? file(item).length() : row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!rows.containsKey(uri)) throw new FileNotFoundException(uri.toString());
        File file = file(uri);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    private File file(Uri item) {
        return new File(new File(getContext().getFilesDir(), "media-store"),
                item.getPath().replace('/', '_'));
    }

    private static Uri parentOf(Uri item) {
        String path = item.getPath();
        return item.buildUpon().path(path.substring(0, path.lastIndexOf('/'))).build();
    }
}
