/*
 * Runs AlbumActivity under Robolectric with a fake MediaStore. One test refuses the storage
 * permission and checks that the error dialog's button finishes the activity. The other grants it,
 * seeds three pictures, and checks the folder shown first, folder switching through the title,
 * closing the folder panel by a tap outside or by back, and opening a picture in EditorActivity,
 * which finishes the album. settle advances the main looper and forces a layout so that
 * RecyclerView rows exist to be clicked.
 */
package com.elvavik.kawaiicam.album;

import static com.elvavik.camera.core.CameraRig.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.editor.EditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    @Test
    public void deniedStorageShowsTheErrorWhoseButtonClosesTheAlbum() {
        // setup runs the lifecycle through resume, and by then the activity has asked for storage.
        AlbumActivity activity = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // -1 is PackageManager.PERMISSION_DENIED, so this reports a refusal for request code 1.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsCameraFirstSwitchesFoldersAndOpensAPictureInTheEditor() {
        // The permission is granted before the activity is built, so the album goes straight to
        // loading.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaStoreProvider media = MediaStoreProvider.register();
        // Pictures holds the newest picture (3), yet the album is expected to open on Camera.
        // Tapping folder row 0 later shows Pictures.
        media.addPicture("/sdcard/Pictures/a.jpg", "Pictures", 3);
        media.addPicture("/sdcard/DCIM/Camera/b.jpg", "Camera", 2);
        media.addPicture("/sdcard/DCIM/Camera/c.jpg", "Camera", 1);
        AlbumActivity activity = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        RecyclerView pics = activity.findViewById(R.id.mRvPicList);
        RecyclerView dirs = activity.findViewById(R.id.mRvDirList);
        TextView title = activity.findViewById(R.id.mTvDirectoryName);
        View dirPanel = activity.findViewById(R.id.mRlDir);
        // The folder list fills after setup returns, so the test polls until it has rows.
        waitUntil(() -> dirs.getAdapter().getItemCount() != 0);
        assertEquals("Camera", title.getText().toString());
        assertEquals(2, pics.getAdapter().getItemCount());
        assertEquals(2, dirs.getAdapter().getItemCount());

        // The title opens the folder list; a folder tap shows it and closes the list.
        title.performClick();
        settle(dirs);
        assertEquals(View.VISIBLE, dirPanel.getVisibility());
        dirs.getChildAt(0).performClick();
        settle(dirs);
        assertEquals("Pictures", title.getText().toString());
        assertEquals(1, pics.getAdapter().getItemCount());
        assertEquals(View.GONE, dirPanel.getVisibility());

        // A tap outside the list closes it; back closes an open list before the album.
        activity.findViewById(R.id.mIvSelect).performClick();
        settle(dirs);
        dirPanel.performClick();
        settle(dirs);
        assertEquals(View.GONE, dirPanel.getVisibility());
        title.performClick();
        settle(dirs);
        // Back with the folder list open must only close the list; the activity does not finish.
        activity.onBackPressed();
        settle(dirs);
        assertEquals(View.GONE, dirPanel.getVisibility());
        assertFalse(activity.isFinishing());

        settle(pics);
        // Row 0 of Pictures is a.jpg, its only picture. The editor intent carries its path under
        // the "path" extra, and the album finishes.
        pics.getChildAt(0).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("/sdcard/Pictures/a.jpg", editor.getStringExtra("path"));
        assertTrue(activity.isFinishing());
    }

    /** Runs pending animations and lays the list out so its rows exist. */
    private static void settle(RecyclerView list) {
        // Without this exact measure and layout the RecyclerView has no child views, and
        // getChildAt(0) would return null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 480);
    }
}
