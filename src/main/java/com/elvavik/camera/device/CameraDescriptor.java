/*
 * Describes one camera of the android.hardware.Camera API: fixed facts from Camera.CameraInfo at
 * construction, capabilities read once from Camera.Parameters, and the currently chosen settings.
 * loadParameters reads supported sizes and modes, filters them through the quirks classes
 * according to facing, and then derives the focus, metering, flash and exposure support flags from
 * what it read. Setters record the current selection, reset clears it while keeping capabilities,
 * and getters return the stored values and the capability lists themselves.
 */
package com.elvavik.camera.device;

import android.hardware.Camera;
import android.text.TextUtils;

import com.elvavik.camera.core.CameraImpl.AspectRatio;
import com.elvavik.camera.core.CameraImpl.CameraInfo;
import com.elvavik.camera.core.CameraImpl.Facing;
import com.elvavik.camera.core.CameraImpl.FlashMode;
import com.elvavik.camera.core.CameraImpl.FocusMode;
import com.elvavik.camera.core.CameraImpl.PictureSize;
import com.elvavik.camera.core.CameraImpl.PreviewSize;
import com.elvavik.camera.core.CameraImpl.Size;
import com.elvavik.camera.quirks.FlashQuirks;
import com.elvavik.camera.quirks.FocusQuirks;
import com.elvavik.camera.quirks.PictureSizeQuirks;
import com.elvavik.camera.quirks.PreviewSizeQuirks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraDescriptor implements CameraInfo {

    /**
     * Decimal string of the index given to the constructor, e.g. index 1 becomes "1".
     */
    private String id;
    private Facing facing;
    private boolean flashSupported;
    private boolean focusSupported;
    /**
     * Capability lists start empty and are filled once by loadParameters; the getters hand out
     * these same lists, so a caller that modifies one changes the descriptor.
     */
    private List<PreviewSize> previewSizes;
    private List<PictureSize> pictureSizes;
    private List<FocusMode> focusModes;
    private List<FlashMode> flashModes;
    private FlashMode flashMode;
    private FocusMode focusMode;
    private PreviewSize previewSize;
    private PictureSize pictureSize;
    private int orientation;
    private int rotation;
    private AspectRatio aspectRatio;

    /**
     * Both counts stay 0 until loadParameters runs, which keeps focusSupported and
     * meteringSupported false until then.
     */
    private int maxFocusAreas;
    private int maxMeteringAreas;

    private int maxExposure;
    private int minExposure;
    private int pictureRotation;

    private int maxZoom;
    private boolean zoomSupported;
    private int minZoom;
    /**
     * Stored by setZoom as given, with no clamping to the minZoom..maxZoom range.
     */
    private int zoomLevel;

    private boolean stabilizationSupported;
    private boolean mirrored;

    private boolean meteringSupported;
    private boolean exposureSupported;

    /**
     * Non-null marks capabilities as loaded; later loadParameters calls only replace this
     * reference.
     */
    private Camera.Parameters cameraParameters;

    public CameraDescriptor(int cameraId, Camera.CameraInfo cameraInfo) {
        this.previewSizes = new ArrayList<>();
        this.pictureSizes = new ArrayList<>();
        this.focusModes = new ArrayList<>();
        this.flashModes = new ArrayList<>();

        // Only id, orientation and facing are known at this point; everything else waits for
        // loadParameters.
        this.id = String.valueOf(cameraId);
        readCameraInfo(cameraInfo);
        readFacing(cameraInfo);
    }

    private void readCameraInfo(Camera.CameraInfo cameraInfo) {
        this.orientation = cameraInfo.orientation;
    }

    private void readFacing(Camera.CameraInfo cameraInfo) {
        // Any value other than front or back maps to EXTERNAL, which readFocusModes and
        // readFlashModes then leave unfiltered by quirks.
        this.facing = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? Facing.FRONT
                : cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? Facing.BACK
                : Facing.EXTERNAL;
    }

    private void readStabilization(Camera.Parameters parameters) {
        this.stabilizationSupported = parameters.isVideoStabilizationSupported();
    }

    private void readFocusMode(Camera.Parameters parameters) {
        String focusMode = parameters.getFocusMode();
        // An empty or null string keeps the previous focusMode; otherwise it stores whatever
        // FocusMode.get returns, which readFocusModes treats as possibly null.
        if (!TextUtils.isEmpty(focusMode)) {
            this.focusMode = FocusMode.get(focusMode);
        }
    }

    private void readPreviewSizes(Camera.Parameters parameters) {
        // The emptiness check makes this a one-time fill; sizes the quirks reject are dropped, and
        // the rest are sorted smallest area first, e.g. 640x480 ahead of 1280x720.
        if (this.previewSizes.isEmpty()) {
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            for (Camera.Size size : sizes) {
                PreviewSize previewSize = new PreviewSize(size.width, size.height);
                if (PreviewSizeQuirks.isPreviewSizeSupported(previewSize)) {
                    this.previewSizes.add(previewSize);
                }
            }
            Collections.sort(this.previewSizes, new SizeAreaComparator());
        }
    }

    private void readPictureSizes(Camera.Parameters parameters) {
        // Same one-time fill, quirk filter and ascending-area sort as the preview sizes.
        if (pictureSizes.isEmpty()) {
            List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
            for (Camera.Size size : sizes) {
                PictureSize pictureSize = new PictureSize(size.width, size.height);
                if (PictureSizeQuirks.isPictureSizeSupported(pictureSize)) {
                    this.pictureSizes.add(pictureSize);
                }
            }
            Collections.sort(this.pictureSizes, new SizeAreaComparator());
        }
    }

    private void readMaxFocusAreas(Camera.Parameters parameters) {
        this.maxFocusAreas = parameters.getMaxNumFocusAreas();
    }

    private void readFocusModes(Camera.Parameters parameters) {
        if (this.focusModes.isEmpty()) {
            List<String> modes = parameters.getSupportedFocusModes();
            // A null list leaves focusModes empty, which also makes focusSupported false.
            if (modes != null) {
                for (String mode : modes) {
                    FocusMode focusMode = FocusMode.get(mode);
                    // Strings that FocusMode.get does not map are skipped.
                    if (focusMode != null) {

                        // Front and back cameras go through different quirk checks, while an
                        // EXTERNAL camera keeps every mapped mode.
                        if (this.getFacing() == Facing.FRONT && !FocusQuirks.isFocusSupported(focusMode)) {
                            continue;
                        }
                        if (this.getFacing() == Facing.BACK && !FocusQuirks.isFocusModeSupported(focusMode)) {
                            continue;
                        }
                        this.focusModes.add(focusMode);
                    }
                }
            }
        }
    }

    private void readFlashModes(Camera.Parameters parameters) {
        if (this.flashModes.isEmpty()) {
            List<String> modes = parameters.getSupportedFlashModes();
            if (modes != null) {
                for (String mode : modes) {
                    FlashMode flashMode = FlashMode.get(mode);
                    if (flashMode != null) {

                        // Flash filtering mirrors the focus filtering: a separate quirk check for
                        // each of front and back, none for EXTERNAL.
                        if (this.getFacing() == Facing.FRONT && !FlashQuirks.isFlashSupported(flashMode)) {
                            continue;
                        }
                        if (this.getFacing() == Facing.BACK && !FlashQuirks.isFlashModeSupported(flashMode)) {
                            continue;
                        }
                        this.flashModes.add(flashMode);
                    }
                }
            }
        }
    }

    private void readMaxMeteringAreas(Camera.Parameters parameters) {
        this.maxMeteringAreas = parameters.getMaxNumMeteringAreas();
    }

    private void readExposureRange(Camera.Parameters parameters) {
        this.maxExposure = parameters.getMaxExposureCompensation();
        this.minExposure = parameters.getMinExposureCompensation();
    }

    private void readZoom(Camera.Parameters parameters) {
        this.zoomSupported = parameters.isZoomSupported();
        // maxZoom stays 0 when zoom is unsupported, and minZoom is always 0.
        if (this.zoomSupported) {
            this.maxZoom = parameters.getMaxZoom();
        }
        this.minZoom = 0;
    }

    private void updateFocusSupported() {
        // Needs readFocusModes and readMaxFocusAreas to have run first: with 1 focus area and AUTO
        // among the filtered modes this is true; with 0 areas, or with AUTO removed by a quirk, it
        // is false.
        this.focusSupported = this.maxFocusAreas > 0 && this.focusModes.contains(FocusMode.AUTO);
    }

    private void updateFlashSupported() {
        // Relies on readFlashModes having run; true when at least one mode survived the quirk
        // filter.
        this.flashSupported = !this.flashModes.isEmpty();
    }

    private void updateMeteringSupported() {
        this.meteringSupported = this.maxMeteringAreas > 0;
    }

    private void updateExposureSupported() {
        // True when either bound is non-zero, e.g. -12..12 or 0..2; only a 0..0 range counts as
        // unsupported.
        this.exposureSupported = this.maxExposure != 0 || this.minExposure != 0;
    }

    @Override
    public String getId() {
        return this.id;
    }

    public void setZoom(int zoom) {
        this.zoomLevel = zoom;
    }

    // Capabilities are read only from the first parameters received.
    void loadParameters(Camera.Parameters parameters) {
        // The readers run in dependency order: each update method uses fields set just before it,
        // so moving an update above its readers would compute it from zero or empty values.
        if (this.cameraParameters == null) {

            readPreviewSizes(parameters);
            readPictureSizes(parameters);
            readFocusModes(parameters);
            readMaxFocusAreas(parameters);
            readMaxMeteringAreas(parameters);
            updateFocusSupported();
            updateMeteringSupported();
            readFlashModes(parameters);
            updateFlashSupported();
            readExposureRange(parameters);
            updateExposureSupported();
            readZoom(parameters);
            // Because this call sits inside the first-time block, focusMode is seeded from the
            // device only once and later parameters never refresh it.
            readFocusMode(parameters);
            readStabilization(parameters);
        }
        this.cameraParameters = parameters;
    }

    @Override
    public void setAspectRatio(AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setFlashMode(FlashMode flashMode) {
        this.flashMode = flashMode;
    }

    public void setFocusMode(FocusMode focusMode) {
        this.focusMode = focusMode;
    }

    public void setPictureSize(PictureSize pictureSize) {
        this.pictureSize = pictureSize;
    }

    public void setPreviewSize(PreviewSize previewSize) {
        this.previewSize = previewSize;
    }

    @Override
    public int getOrientation() {
        return orientation;
    }

    public void setPictureRotation(int pictureRotation) {
        this.pictureRotation = pictureRotation;
    }

    @Override
    public Facing getFacing() {
        return this.facing;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setMirror(boolean mirror) {
        this.mirrored = mirror;
    }

    @Override
    public boolean isMirrored() {
        return this.mirrored;
    }

    @Override
    public boolean isZoomSupported() {
        return this.zoomSupported;
    }

    @Override
    public int getMaxZoom() {
        return this.maxZoom;
    }

    @Override
    public int getMinZoom() {
        return this.minZoom;
    }

    @Override
    public List<PreviewSize> getPreviewSizes() {
        return this.previewSizes;
    }

    @Override
    public List<PictureSize> getPictureSizes() {
        return this.pictureSizes;
    }

    @Override
    public List<FlashMode> getFlashModes() {
        return this.flashModes;
    }

    @Override
    public List<FocusMode> getFocusModes() {
        return this.focusModes;
    }

    @Override
    public FlashMode getFlashMode() {
        return this.flashMode;
    }

    @Override
    public FocusMode getFocusMode() {
        return this.focusMode;
    }

    @Override
    public PreviewSize getPreviewSize() {
        return this.previewSize;
    }

    @Override
    public PictureSize getPictureSize() {
        return this.pictureSize;
    }

    @Override
    public int getRotation() {
        return this.rotation;
    }

    @Override
    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    @Override
    public int getZoom() {
        return zoomLevel;
    }

    @Override
    public boolean isVideoStabilizationSupported() {
        return this.stabilizationSupported;
    }

    public void reset() {
        // Clears the chosen settings and pictureRotation but keeps capabilities, zoomLevel,
        // rotation and mirrored.
        this.previewSize = null;
        this.pictureSize = null;
        this.aspectRatio = null;
        this.flashMode = null;
        this.focusMode = null;
        this.pictureRotation = 0;
    }

    public boolean isFocusSupported() {
        return this.focusSupported;
    }

    @Override
    public String toString() {
        return "\n" +
                "{\n" +
                "   Camera ID: " + this.id + "\n" +
                "   Orientation: " + this.orientation + "\n" +
                "   Facing: " + this.facing + "\n" +
                "   Is focus supported: " + this.focusSupported + "\n" +
                "   Is flash supported: " + this.flashSupported + "\n" +
                "   Supported flash modes: " + this.flashModes + "\n" +
                "   Current flash mode: " + this.flashMode + "\n" +
                "   Supported focus modes: " + this.focusModes + "\n" +
                "   Current focus mode: " + this.focusMode + "\n" +
                "   Supported picture sizes: " + this.pictureSizes + "\n" +
                "   Current picture size: " + this.pictureSize + "\n" +
                "   Supported preview sizes: " + this.previewSizes + "\n" +
                "   Current preview size: " + this.previewSize + "\n" +
                "}";
    }

    public boolean isMeteringSupported() {
        return this.meteringSupported;
    }

    // Orders sizes by ascending pixel area.
    private static class SizeAreaComparator implements Comparator {

        public int compareArea(Size size1, Size size2) {
            // Returns the int difference of the areas: 640x480 against 1280x720 gives 307200 -
            // 921600 = -614400, so the smaller size sorts first, and equal areas give 0, which
            // Collections.sort leaves in input order.
            return size1.width * size1.height - size2.width * size2.height;
        }

        @Override
        public int compare(Object object1, Object object2) {
            // Because the Comparator is raw, these casts throw ClassCastException for any element
            // that is not a Size.
            return compareArea((Size) object1, (Size) object2);
        }
    }
}
