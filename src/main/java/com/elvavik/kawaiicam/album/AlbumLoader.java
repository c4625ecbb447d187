/*
 * Reads image file paths from MediaStore's external images, newest first by DATE_TAKEN, and groups
 * them into AlbumBean folders keyed by their parent directory. scan fills dirs and getDirs returns
 * that same list, so scan must be called first. A later scan clears and refills the same list
 * object, which any adapter holding it will then see. A query failure is printed and leaves
 * whatever was grouped up to that point.
 */
package com.elvavik.kawaiicam.album;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumLoader {

    private static final String TAG = "j";

    private Context context;
    private List<AlbumBean> dirs;

    public AlbumLoader(Context context) {
        this.context = context;
        dirs = new ArrayList<>();
    }

    /**
     * Queries all external images, newest first, and groups them by their parent directory.
     */
    public void scan() {
        // Clearing first keeps a repeated scan from adding every folder a second time.
        if (dirs != null) {
            dirs.clear();
        }
        Cursor cursor = null;
        try {
            String[] projections = {MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
            cursor = context.getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projections,
                            null,
                            null,
                            MediaStore.Images.Media.DATE_TAKEN + " DESC ");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String dirName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    // The grouping key is the parent's absolute path, not the bucket name. Two
                    // directories with the same display name stay separate. Paths without a parent
                    // are skipped, and so are rows without a path.
                    File file = path == null ? null : new File(path).getParentFile();
                    if (null == file) {
                        continue;
                    }
                    String dirPath = file.getAbsolutePath();
                    boolean added = false;
                    // A linear search over the folders for each row, so the cost grows with the
                    // number of rows times the number of folders.
                    for (AlbumBean album : dirs) {
                        if (album.getDirPath().equals(dirPath)) {
                            album.addPic(path);
                            added = true;
                            break;
                        }
                    }
                    if (!added) {
                        AlbumBean album = new AlbumBean();
                        // The display name comes from the first row seen for that folder.
                        album.setDirName(dirName);
                        album.setDirPath(dirPath);
                        album.addPic(path);
                        dirs.add(album);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the cursor is released on success and on failure.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<AlbumBean> getDirs() {
        return dirs;
    }
}
