/*
 * Keeps each inserted row's path in an in-memory map and answers queries and file opens from it,
 * so rows last only as long as this provider instance.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's media store, which a Robolectric run does not have. A run registers
 * it for the authority "media". It keeps each inserted image's _id and _data (the file path),
 * answers queries by the row's Uri or by an "_id=n" selection, and opens the row's file.
 */
public class MediaStoreProvider extends ContentProvider {
    private final Map<Long, String> paths = new HashMap<>();
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString(MediaStore.Images.Media.DATA);
        if (path == null) {
            // Like the device: external storage / RELATIVE_PATH / DISPLAY_NAME.
            path = Environment.getExternalStorageDirectory() + File.separator
                    + values.getAsString(MediaStore.Images.Media.RELATIVE_PATH) + File.separator
                    + values.getAsString(MediaStore.Images.Media.DISPLAY_NAME);
        }
        paths.put(++lastId, path);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, lastId);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        long id = selection != null && selection.startsWith(MediaStore.Images.Media._ID + "=")
                ? Long.parseLong(selection.substring(selection.indexOf('=') + 1).trim())
                : ContentUris.parseId(uri);
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
        if (paths.containsKey(id)) {
            cursor.addRow(new Object[]{id, paths.get(id)});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = paths.get(ContentUris.parseId(uri));
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        // parseMode's "w" creates the file, so a camera or crop app can write to a new row.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the device's media store gives the row's MIME type.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
