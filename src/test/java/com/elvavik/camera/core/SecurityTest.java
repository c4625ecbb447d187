/*
 * Robolectric tests of the camera's security-program handling and permission check. A preview that
 * runs with no frames reports the installed security programs, an entry from the program list
 * matches the device brand regardless of case and equal entries count once, a failed open with no
 * program present is reported as a denial, and the camera opens only once the permission is
 * granted. Results come through the rig's events and programs lists.
 */
package com.elvavik.camera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.util.AttributeSet;

import com.elvavik.camera.security.SecurityProgramLoader;
import com.elvavik.kawaiicam.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    private CameraRig rig;

    @After
    public void release() {
        rig.release();
    }

    /** A camera that a security program holds: every open fails. */
    @Implements(Camera.class)
    public static class BlockedCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Every open fails with this message, as when another program holds the camera.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    public void aPreviewWithoutFramesReportsTheInstalledSecurityPrograms() {
        rig = new CameraRig(true);
        PackageInfo secure = new PackageInfo();
        secure.packageName = "com.iqoo.secure";
        secure.applicationInfo = new ApplicationInfo();
        secure.applicationInfo.packageName = secure.packageName;
        // Installing a package with this name makes it a security program the loader can find.
        shadowOf(rig.activity.getPackageManager()).installPackage(secure);
        rig.start();
        CameraRig.waitUntil(() -> rig.camera.isPreviewing());

        // No frame is delivered, and 3.6 s of main-looper time with no frame is enough to trigger
        // the report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        assertTrue(rig.events.contains("failed CAMERA_PERMISSION_DENIED"));
        // The one installed program is the only one reported.
        assertEquals(1, rig.programs.size());
        assertTrue(rig.programs.get(0).toString().contains("com.iqoo.secure"));
    }

    @Test
    public void anEntryForTheDeviceBrandMatchesAndEqualProgramsCountOnce() throws Exception {
        rig = new CameraRig(true);
        ShadowBuild.setBrand("vivo");
        // The brand is lowercase here, while the entry below names it in capitals, so the match
        // ignores case.
        ShadowBuild.setBoard("msm8953");
        AttributeSet entry = Robolectric.buildAttributeSet().addAttribute(R.attr.brand, "VIVO").build();
        // The parser is private, so it is reached by reflection.
        Method parse = SecurityProgramLoader.class.getDeclaredMethod("parseSecurityProgram", AttributeSet.class);
        parse.setAccessible(true);
        SecurityProgramLoader loader = new SecurityProgramLoader(rig.activity);
        Object program = parse.invoke(loader, entry);
        assertNotNull(program);
        // Two parses of the same entry are equal with equal hashes, so the set holds one.
        assertEquals(1, new HashSet<>(Arrays.asList(program, parse.invoke(loader, entry))).size());
    }

    @Test
    @Config(shadows = BlockedCamera.class)
    public void aFailedOpenWithNoSecurityProgramIsReportedAsDenied() {
        rig = new CameraRig(true);
        rig.start();
        CameraRig.waitUntil(() -> rig.events.contains("denied by security"));
        assertTrue(rig.events.contains("failed OPEN_CAMERA_ERROR"));
        // With no security program installed, the programs list stays null.
        assertNull(rig.programs);
        assertFalse(rig.camera.isPreviewing());
    }

    @Test
    public void opensOnlyOnceTheCameraPermissionIsGranted() {
        // The rig starts without the camera permission.
        rig = new CameraRig(false);
        CameraImpl camera = rig.start();
        String[] permissions = {Manifest.permission.CAMERA};
        // A denied result must not open the camera, even after 200 ms of looper time.
        camera.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(rig.hardware());

        shadowOf(rig.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the permission granted on the shadow application, the same result call leads to the
        // preview.
        camera.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        CameraRig.waitUntil(camera::isPreviewing);
    }
}
