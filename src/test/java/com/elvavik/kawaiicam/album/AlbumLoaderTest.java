/*
 * Checks that AlbumLoader.scan groups MediaStore pictures by their folder path, not their folder
 * name, orders folders by their newest picture, and lists pictures newest first within a folder.
 */
package com.elvavik.kawaiicam.album;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumLoaderTest {

    @Test
    public void groupsPicturesByFolderPathNewestFirst() {
        MediaStoreProvider media = MediaStoreProvider.register();
        media.addPicture("/sdcard/DCIM/Camera/a.jpg", "Camera", 1);
        media.addPicture("/sdcard/Pictures/b.jpg", "Pictures", 3);
        media.addPicture("/sdcard/DCIM/Camera/c.jpg", "Camera", 2);
        // d.jpg shares the name Camera but not the path, so it forms its own folder. Its date, 4,
        // is the newest, so that folder comes first.
        media.addPicture("/sdcard/Other/Camera/d.jpg", "Camera", 4);

        AlbumLoader loader = new AlbumLoader(RuntimeEnvironment.getApplication());
        loader.scan();
        List<AlbumBean> dirs = loader.getDirs();

        assertEquals(3, dirs.size());
        assertEquals("/sdcard/Other/Camera", dirs.get(0).getDirPath());
        assertEquals("Pictures", dirs.get(1).getDirName());
        assertEquals("Camera", dirs.get(2).getDirName());
        // Within /sdcard/DCIM/Camera, c (taken 2) comes before a (taken 1).
        assertEquals(Arrays.asList("/sdcard/DCIM/Camera/c.jpg", "/sdcard/DCIM/Camera/a.jpg"), dirs.get(2).getPics());
    }
}
