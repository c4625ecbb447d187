/*
 * Stands in for MediaStore's images table in tests by registering under MediaStore.AUTHORITY.
 * Tests call register, then addPicture to put rows into an in-memory SQLite table. query hands the
 * projection, selection and sort order straight to SQLite, so the code under test gets rows in the
 * order it asks for. insert returns null, delete and update return 0, and none of them touch the
 * table.
 */
package com.elvavik.kawaiicam.album;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * MediaStore's images table for tests (Robolectric registers no "media" provider): an in-memory
 * SQLite table that answers queries with their projection and sort order.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    public static MediaStoreProvider register() {
        // setupContentProvider creates the provider, runs onCreate and registers it for the
        // authority. The returned instance is the one whose db the later addPicture calls fill.
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Needs register first, because db is created in onCreate.
     */
    void addPicture(String path, String folder, long dateTaken) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        db.insert("images", null, values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // The column names are the values of MediaStore's DATA, BUCKET_DISPLAY_NAME and DATE_TAKEN
        // constants, so the ContentValues keys in addPicture and the callers' projections match
        // them.
        db.execSQL("CREATE TABLE images (_data TEXT, bucket_display_name TEXT, datetaken INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is ignored: every query under the authority reads the images table, with no
        // grouping.
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
