/*
 * Defines the abstract camera API the library drives, together with the value types, listener base
 * classes and option builder it works with. A caller fills a CameraOptions with a host, view
 * class, layout id, listeners, behaviors and a ConfigProvider, then calls build(). build() creates
 * a StateCamera over a Camera1Controller, passes it and the options to a CameraDispatcher, and
 * then hands that dispatcher to every behavior. The flash and focus enums convert to and from
 * lowercase strings. Size, PreviewParams and SecurityProgram define value equality, and the
 * listener classes supply no-op defaults except where a method is abstract.
 */
package com.elvavik.camera.core;

import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.RestrictTo;
import android.view.MotionEvent;
import android.view.View;

import com.elvavik.camera.R;
import com.elvavik.camera.device.Camera1Controller;
import com.elvavik.camera.device.StateCamera;
import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.camera.util.CameraGestureDetector;
import com.elvavik.camera.widget.CameraPreviewLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class CameraImpl {

    /**
     * The constructor is package-private, so every CameraImpl subclass, CameraDispatcher included,
     * lives in this package.
     */
    CameraImpl() {}

    public abstract void onStop();

    public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    public abstract void setPreviewTexture(SurfaceTexture texture);

    public abstract void onSaveInstanceState(Bundle bundle);

    public abstract void onViewCreated(View view, Bundle savedState);

    public abstract void autoFocus(List<FocusArea> focusAreas, List<FocusArea> meteringAreas);

    public abstract void setVideoStabilization(boolean enabled);

    public abstract void takePicture(boolean enableShutter, boolean restartPreview);

    public abstract boolean setPreviewParams(PreviewParams params);

    public abstract void onDestroy();

    public abstract void clearPreviewTexture(SurfaceTexture texture);

    public abstract void onCreate(Bundle bundle);

    /**
     * setFirstFrameEnabled and ensureFirstFrame are package-private and abstract. Code outside
     * this package cannot call them, and implementations must sit in this package.
     */
    abstract void setFirstFrameEnabled(boolean enabled);

    public abstract boolean setFlashMode(FlashMode mode);

    public abstract void onStart();

    public abstract boolean applyZoom(int zoom);

    public abstract void onResume();

    public abstract void onPause();

    public abstract Handler getHandler();

    public abstract boolean isCameraOpened();

    public abstract boolean isPreviewing();

    public abstract boolean switchCamera();

    public abstract void reset();

    public abstract PreviewParams getPreviewParams();

    public abstract int getSensorOrientation();

    abstract void ensureFirstFrame();

    /**
     * Camera flash modes.
     * */
    public enum FlashMode {
        /**
         * Each constant carries the lowercase string that toString() returns and get() parses
         * back.
         */
        OFF("off"),
        AUTO("auto"),
        ON("on"),
        TORCH("torch");

        private final String value;

        FlashMode(String value) {
            this.value = value;
        }

        /**
         * Matching is exact and case-sensitive. get("torch") gives TORCH, while get("Torch") or
         * any unknown string gives null. A null argument throws NullPointerException, because a
         * switch on a String dereferences it. get(mode.toString()) returns mode for every
         * constant.
         */
        public static FlashMode get(String value) {
            switch (value) {
                case "off":
                    return OFF;
                case "auto":
                    return AUTO;
                case "on":
                    return ON;
                case "torch":
                    return TORCH;
                default:
                    return null;
            }
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Camera facing values.
     * */
    public enum Facing {
        /**
         * Unlike the flash and focus enums, Facing has no get(). Its toString() gives the
         * upper-case tag, for example BACK prints "BACK_FACING".
         */
        FRONT("FRONT_FACING"),
        BACK("BACK_FACING"),
        EXTERNAL("EXTERNAL");

        private final String value;

        Facing(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Camera focus modes.
     * */
    public enum FocusMode {
        AUTO("auto"),
        CONTINUOUS_PICTURE("continuous-picture"),
        CONTINUOUS_VIDEO("continuous-video"),
        FIXED("fixed"),
        INFINITY("infinity"),
        MACRO("macro"),
        EDOF("edof");

        private final String value;

        FocusMode(String value) {
            this.value = value;
        }

        /**
         * Follows the same exact-match rule as FlashMode.get. "continuous-video" gives
         * CONTINUOUS_VIDEO, any unknown string gives null, and null throws NullPointerException.
         */
        public static FocusMode get(String value) {
            switch (value) {
                case "auto":
                    return AUTO;
                case "continuous-picture":
                    return CONTINUOUS_PICTURE;
                case "continuous-video":
                    return CONTINUOUS_VIDEO;
                case "fixed":
                    return FIXED;
                case "infinity":
                    return INFINITY;
                case "macro":
                    return MACRO;
                case "edof":
                    return EDOF;
                default:
                    return null;
            }
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Preview and picture aspect ratios.
     * */
    public enum AspectRatio {
        /**
         * Full Screen
         * */
        FULL_SCREEN("[Full Screen]", Float.NaN, Float.NaN),
        /**
         * Ratio 18:9
         * */
        RATIO_18_9("[Ration 18:9]", 18, 9),
        /**
         * Ratio 16:9
         * */
        RATIO_16_9("[Ration 16:9]", 16, 9),
        /**
         * Ratio 4:3
         * */
        RATIO_4_3("[Ratio 4:3]",4, 3),
        /**
         * Ratio 1:1
         * */
        RATIO_1_1("[Ratio 1:1]", 1, 1);

        /**
         * toString() returns this bracketed label, not a ratio, and there is no get() that parses
         * it back.
         */
        private final String mName;
        /**
         * These fields are not final, and each enum constant is a single shared instance. Calling
         * setLongSide or setShortSide on a constant changes value() for every holder of that
         * constant in the process.
         */
        private float mLongSide;
        private float mShortSide;

        AspectRatio(String name, float longSide, float shortSide) {
            mName = name;
            this.mLongSide = longSide;
            this.mShortSide = shortSide;
        }

        /**
         * FULL_SCREEN starts with NaN sides, so its value() is NaN until both sides are set
         * through these setters. Every comparison with NaN is false.
         */
        public void setLongSide(float longSide) {
            this.mLongSide = longSide;
        }

        public void setShortSide(float shortSide) {
            this.mShortSide = shortSide;
        }

        @Override
        public String toString() {
            return mName;
        }

        /**
         * Divides the long side by the short side in float: RATIO_16_9 gives 16/9 ≈ 1.778,
         * RATIO_4_3 ≈ 1.333 and RATIO_1_1 exactly 1. A short side of 0 yields Infinity, or NaN if
         * the long side is also 0, rather than an exception.
         */
        public float value() {
            return (float)mLongSide / (float)mShortSide;
        }

    }

    /**
     * Picture size.
     * */
    public static class PictureSize extends Size {

        /**
         * This constant is shared, but Size fields are final, so it cannot be altered.
         * PreviewSize.DEFAULT has the same 640 x 480 dimensions.
         */
        public static final PictureSize DEFAULT = new PictureSize(640, 480);

        public PictureSize(int width, int height) {
            super(width, height);
        }

    }

    /**
     * Preview size.
     * */
    public static class PreviewSize extends Size {

        public static final PreviewSize DEFAULT = new PreviewSize(640, 480);

        public PreviewSize(int width, int height) {
            super(width, height);
        }

    }

    /**
     * Base class of image sizes.
     * */
    public static class Size {

        /**
         * Both fields are final, so a Size never changes after construction and keeps a stable
         * hash as a map key.
         */
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object o) {
            // Uses instanceof Size rather than the exact class. A PictureSize and a PreviewSize of
            // the same dimensions are therefore equal: new PictureSize(640,
            // 480).equals(PreviewSize.DEFAULT) is true.
            if (!(o instanceof Size)) {
                return false;
            }
            Size another = (Size) o;
            return width == another.width && height == another.height;
        }

        @Override
        public int hashCode() {
            // Equal sizes hash equally, matching equals. For example, 640 x 480 gives 640 * 32713
            // + 480 = 20936800. Widths above about 65646 overflow int and wrap, which only alters
            // the hash value.
            return width * 32713 + height;
        }

        @Override
        public String toString() {
            return width + " x " + height;
        }

    }

    /**
     * Camera error types.
     * */
    public enum CameraError {
        UNKNOWN,
        OPEN_CAMERA_ERROR,
        CAMERA_PERMISSION_DENIED,
        CAMERA_IN_USE,
        CAMERA_DISABLED,
        FAILED_TO_GET_CAMERA_INFO,
        OPEN_CAMERA_TIMEOUT,
        CLOSE_CAMERA_ERROR,
        START_PREVIEW_ERROR,
        STOP_PREVIEW_ERROR,
        SET_SURFACE_ERROR,
        SET_FLASH_MODE_ERROR,
        SET_FOCUS_MODE_ERROR,
        SET_PREVIEW_SIZE_ERROR,
        SET_PICTURE_SIZE_ERROR,
        TRIGGER_AUTO_FOCUS_ERROR,
        INIT_CAMERA_PARAMETERS_ERROR
    }

    /**
     * setAspectRatio is the only mutator in this interface; every other member reads camera state.
     */
    public interface CameraInfo {
        String getId();
        List<PreviewSize> getPreviewSizes();
        List<PictureSize> getPictureSizes();
        List<FlashMode> getFlashModes();
        List<FocusMode> getFocusModes();

        FlashMode getFlashMode();
        FocusMode getFocusMode();
        PreviewSize getPreviewSize();
        PictureSize getPictureSize();
        int getMaxZoom();
        int getZoom();
        boolean isZoomSupported();

        int getMinZoom();
        int getOrientation();
        int getRotation();
        AspectRatio getAspectRatio();
        Facing getFacing();
        boolean isVideoStabilizationSupported();
        boolean isMirrored();
        void setAspectRatio(AspectRatio ratio);
    }

    public static class JpegPicture {
        /**
         * All fields are public and mutable, and nothing here validates or copies them.
         */
        public byte[] data;
        public AspectRatio aspectRatio;
        public RectF cropRect;
        public int exifOrientation;
        public int exifRotation;
        public int rotation;
        public int deviceOrientation;
        public boolean mirror;

        @Override
        public String toString() {
            // The label reads PictureInfo, and the JPEG bytes are left out, so logging a picture
            // does not print its data.
            return "PictureInfo{" +
                    "aspectRatio=" + aspectRatio +
                    ", cropRect=" + cropRect +
                    ", exifOrientation=" + exifOrientation +
                    ", exifRotation=" + exifRotation +
                    ", rotation=" + rotation +
                    ", deviceOrientation=" + deviceOrientation +
                    ", mirror=" + mirror +
                    '}';
        }
    }

    /**
     * Supplies default choices for the camera configuration.
     * */
    public static class ConfigProvider {

        /**
         * Every hook has a base answer for a subclass to override. It is true here, null for
         * facing and both sizes, -1 for preview fps and beauty level, OFF for flash and
         * CONTINUOUS_PICTURE for focus. Callers of an unmodified provider therefore receive null
         * or -1 rather than a picked value.
         */
        protected boolean mirrorEnabled() {
            return true;
        }

        protected Facing getCameraFacing(boolean front, boolean back) {
            return null;
        }

        protected PreviewSize getPreviewSize(CameraInfo cameraInfo, PictureSize pictureSize) {
            return null;
        }

        protected PictureSize getPictureSize(CameraInfo cameraInfo) {
            return null;
        }

        protected int previewFps() {
            return -1;
        }

        protected int beautyLevel() {
            return -1;
        }

        protected FlashMode getFlashMode(CameraInfo cameraInfo) {
            return FlashMode.OFF;
        }

        protected FocusMode defaultFocusMode(CameraInfo cameraInfo) {
            return FocusMode.CONTINUOUS_PICTURE;
        }

        /**
         * Returns the argument unchanged, so the default provider leaves the given params as they
         * are. A subclass can return adjusted or different params.
         */
        protected PreviewParams getPreviewParams(PreviewParams params) {
            return params;
        }

    }

    /**
     * Base class for observe camera event.
     * */
    public static abstract class UiListener {

        /**
         * Every hook in UiListener is a no-op, so a subclass overrides only the events it wants.
         */
        protected void onCameraOpened(CameraImpl camera, CameraInfo info) {}

        protected void onPreviewStopped(CameraImpl camera, CameraInfo info) {}

        protected void onCameraOpenFailed(CameraImpl camera, CameraError error) {}

        protected void onAspectRatioUpdated(CameraImpl.AspectRatio ratio) {}

        protected void onFocusModeChanged(FocusMode focusMode) {}

        protected void onAspectRatioChanged(AspectRatio ratio) {}

        protected void onPreviewStarted(CameraImpl camera, CameraInfo info) {}

        protected void onPreviewStopping(CameraImpl camera, CameraInfo info) {}

        protected void onPreviewStarting(CameraImpl camera, CameraInfo info) {}

        protected void onCameraAttached(CameraImpl camera, CameraInfo info) {}

        protected void onCameraSwitchStart(CameraImpl camera, CameraInfo info) {}

        protected void onCameraSwitchFinish(CameraImpl camera, CameraInfo info) {}

        protected void onFlashModeChanged(FlashMode mode) {}

    }

    /**
     * Base class of listen camera auto focus event.
     * */
    public static abstract class AutoFocusListener {

        /**
         * All four hooks are abstract, so every AutoFocusListener must handle start, success,
         * failure and cancel.
         */
        protected abstract void onAutoFocusStart(CameraImpl camera, CameraInfo info);

        protected abstract void onAutoFocusSuccess(CameraImpl camera, CameraInfo info);

        protected abstract void onAutoFocusFailure(CameraImpl camera, CameraInfo info);

        protected abstract void onAutoFocusCancel(CameraImpl camera, CameraInfo info);

    }

    /**
     * Base class of listen camera gesture event.
     * */
    public static abstract class GestureListener {

        /**
         * Set only through onPreviewLayout and null until then.
         */
        private CameraPreviewLayout previewLayout;

        /**
         * The annotation marks this library-scope, so lint flags calls from application code.
         */
        @RestrictTo(RestrictTo.Scope.LIBRARY)
        public void onPreviewLayout(CameraPreviewLayout previewLayout) {
            this.previewLayout = previewLayout;
        }

        /**
         * Requires onPreviewLayout() to have been called first. With no layout set this throws
         * NullPointerException.
         */
        protected boolean isInDisplayArea(MotionEvent event) {
            return previewLayout.containsPoint(event.getX(), event.getY());
        }

        protected void onCancel(PointF point, MotionEvent e) {}

        protected void onSingleTapConfirmed(MotionEvent downEvent, MotionEvent upEvent, boolean inDisplayArea) {}

        /**
         * Every boolean hook below returns false, and every void hook does nothing, unless
         * overridden.
         */
        protected boolean onGestureStart(MotionEvent e) {
            return false;
        }

        protected boolean onTouch(MotionEvent e) {
            return false;
        }

        protected boolean onSingleTapUp(MotionEvent e, MotionEvent e2) {
            return false;
        }

        protected boolean onUp(MotionEvent e) {
            return false;
        }

        protected boolean onDrag(MotionEvent downEvent, MotionEvent e, float distanceX, float distanceY) {
            return false;
        }

        protected boolean onScrollRight(MotionEvent e, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        protected boolean onScroll(MotionEvent e, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        protected boolean shouldHandleLongPress(MotionEvent e) {
            return false;
        }

        protected boolean onPointerUp(MotionEvent e) {
            return false;
        }

        protected boolean onScrollLeft(MotionEvent e, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        protected boolean onGestureEnd(MotionEvent e) {
            return false;
        }

        protected boolean onDown(MotionEvent e) {
            return false;
        }

        protected boolean onScrollUp(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
            return false;
        }

        protected boolean onScrollDown(MotionEvent e, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        protected boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
            return false;
        }

        protected boolean onTouchCancel(MotionEvent e) {
            return false;
        }

        protected boolean onScale(CameraGestureDetector detector) {
            return false;
        }

        protected boolean onDoubleTap(MotionEvent firstDownEvent, MotionEvent firstUpEvent, MotionEvent secondDownEvent) {
            return false;
        }

        protected boolean onScaleBegin(CameraGestureDetector detector) {
            return false;
        }

        protected void onScaleEnd(CameraGestureDetector detector) {}

    }

    /**
     * Base class of listen camera orientation event.
     * */
    public static abstract class OrientationListener {

        protected void onRawOrientationChanged(int rotation) {}

        protected void onDisplayOrientationChanged(int orientation) {}

    }

    /**
     * Base class of listen camera picture event.
     * */
    public static abstract class PictureListener {

        /**
         * All four hooks are no-ops. onPictureTaken receives the JpegPicture with its bytes and
         * orientation fields.
         */
        protected void onCaptureStart(CameraImpl camera, CameraInfo info) {}

        protected void onPictureTaken(CameraImpl camera, CameraInfo info, JpegPicture picture) {}

        protected void onCaptureFailed(CameraImpl camera, CameraInfo info) {}

        protected void onCaptureEnd(CameraImpl camera, CameraInfo info) {}

    }

    /**
     * Base class of listen camera preview event.
     * */
    public static abstract class PreviewListener {

        protected void onFirstFrame() {}

        /**
         * The only abstract hook, so every PreviewListener has to handle preview frames.
         */
        protected abstract void onFrame(CameraImpl camera, CameraInfo info, byte[] data);

        protected void onPreviewFrame(CameraImpl camera, CameraInfo info) {}

        protected void onPreviewStopped(CameraImpl camera, CameraInfo info) {}

    }

    /**
     * Base class of listen camera shutter event.
     * */
    public static abstract class ShutterListener {

        /**
         * The single hook is abstract, so every ShutterListener must implement it.
         */
        protected abstract void onShutter();

    }

    /**
     * Base class of listen security event.
     * */
    public static abstract class SecurityListener {

        /**
         * Both hooks are abstract: one reports a denial with no detail, the other receives the
         * list of SecurityProgram entries.
         */
        protected abstract void onCameraDeniedBySecurity();

        protected abstract void onSecurityPrograms(List<SecurityProgram> programs);

    }

    /**
     * A Parcelable record of a program's name, package, version, intent and identifiers. Equality
     * and hashing rest only on packageName, appId and signingHash.
     */
    public static class SecurityProgram implements Parcelable {

        /**
         * Program intent.
         * */
        private Intent intent;

        /**
         * Program name.
         * */
        private String name;

        /**
         * Program version name.
         * */
        private String versionName;

        /**
         * Program version code.
         * */
        private int versionCode;

        /**
         * Program package name.
         * */
        private String packageName;

        private String displayName;

        private String extraInfo;

        private String appId;

        private String signingHash;

        /**
         * The Parcelable contract looks up this static field to rebuild instances. It delegates to
         * the Parcel constructor.
         */
        public static final Creator<SecurityProgram> CREATOR = new Creator<SecurityProgram>() {

            @Override
            public SecurityProgram createFromParcel(Parcel in) {
                return new SecurityProgram(in);
            }

            @Override
            public SecurityProgram[] newArray(int size) {
                return new SecurityProgram[size];
            }

        };

        /**
         * Reads in the same order that writeToParcel writes: name, packageName, versionName,
         * versionCode, intent, displayName, appId, signingHash. A change to either order must be
         * made to both. extraInfo is not in the parcel, so a copy read back has it null.
         */
        protected SecurityProgram(Parcel in) {
            name = in.readString();
            packageName = in.readString();
            versionName = in.readString();
            versionCode = in.readInt();
            intent = in.readParcelable(Intent.class.getClassLoader());
            displayName = in.readString();
            appId = in.readString();
            signingHash = in.readString();
        }

        /**
         * Parameter order differs from both the field order and the parcel order. The compiler
         * cannot tell the seven String parameters apart, so callers must match positions by hand.
         */
        public SecurityProgram(String name
                , Intent intent
                , int versionCode
                , String versionName
                , String packageName
                , String appId
                , String signingHash
                , String displayName
                , String extraInfo
        ) {
            this.name = name;
            this.intent = intent;
            this.versionCode = versionCode;
            this.versionName = versionName;

            this.packageName = packageName;
            this.appId = appId;

            this.displayName = displayName;
            this.signingHash = signingHash;
            this.extraInfo = extraInfo;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Two programs are equal when packageName, appId and signingHash all match, two nulls
         * matching. Programs with different names but the same identifiers therefore compare
         * equal, and because of the getClass() check a subclass is never equal to a plain
         * SecurityProgram. hashCode uses the same three fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SecurityProgram that = (SecurityProgram) o;

            if (packageName != null ? !packageName.equals(that.packageName)
                    : that.packageName != null) {
                return false;
            }
            if (appId != null ? !appId.equals(that.appId)
                    : that.appId != null) {
                return false;
            }
            if (signingHash != null ? !signingHash.equals(that.signingHash)
                    : that.signingHash != null) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Folds the same three fields as equals with the usual multiply-by-31 step, counting
            // null as 0, so equal programs hash equally.
            int result = packageName != null ? packageName.hashCode() : 0;
            result = 31 * result + (appId != null ? appId.hashCode() : 0);
            result = 31 * result + (signingHash != null ? signingHash.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // Shows only the package, intent, name and version fields, under m-prefixed labels.
            // appId, signingHash, displayName and extraInfo are left out.
            return "SecurityProgram{" +
                    "mPackageName='" + packageName + '\'' +
                    ", mIntent=" + intent +
                    ", mName='" + name + '\'' +
                    ", mVersionName='" + versionName + '\'' +
                    ", mVersionCode=" + versionCode +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(packageName);
            dest.writeString(versionName);
            dest.writeInt(versionCode);
            // The Intent is written as its own Parcelable with flags 0, and the constructor reads
            // it back with Intent's class loader.
            dest.writeParcelable(intent, 0);
            dest.writeString(displayName);
            dest.writeString(appId);
            dest.writeString(signingHash);
        }

    }

    /**
     * Holder of camera preview layout params.
     * */
    public static class PreviewParams {

        /**
         * The constructor and the field initializers both give all-zero ints and a null
         * aspectRatio, so any two fresh PreviewParams are equal.
         */
        @RestrictTo(RestrictTo.Scope.LIBRARY)
        PreviewParams() {
            this.surfaceAlign = 0;
            this.surfaceOffsetY = 0;
            this.previewMarginLeft = 0;
            this.previewMarginTop = 0;
            this.previewMarginRight = 0;
            this.previewMarginBottom = 0;
            this.previewOffsetY = 0;
            this.previewAlign = 0;
            this.aspectRatio = null;
        }

        /**
         * Copies all nine fields. aspectRatio is an enum reference, so the copy shares that
         * constant.
         */
        private PreviewParams(PreviewParams from) {
            previewMarginLeft = from.previewMarginLeft;
            previewMarginTop = from.previewMarginTop;
            previewMarginRight = from.previewMarginRight;
            previewMarginBottom = from.previewMarginBottom;
            surfaceAlign = from.surfaceAlign;
            surfaceOffsetY = from.surfaceOffsetY;
            aspectRatio = from.aspectRatio;
            previewOffsetY = from.previewOffsetY;
            previewAlign = from.previewAlign;
        }

        public int surfaceAlign = 0;
        public int surfaceOffsetY = 0;

        public int previewMarginLeft = 0;
        public int previewMarginTop = 0;
        public int previewMarginRight = 0;
        public int previewMarginBottom = 0;
        public int previewOffsetY = 0;
        public int previewAlign = 0;

        public AspectRatio aspectRatio = null;

        /**
         * The returned object is separate: later writes to the public fields of either instance do
         * not affect the other.
         */
        @RestrictTo(RestrictTo.Scope.LIBRARY)
        PreviewParams copy() {
            return new PreviewParams(this);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Uses instanceof rather than getClass, so a subclass instance can compare equal.
            // aspectRatio is compared with ==, which for enum constants gives the same result as
            // equals.
            if (obj instanceof PreviewParams) {
                PreviewParams other = (PreviewParams) obj;
                return this.previewOffsetY == other.previewOffsetY
                    && this.previewAlign == other.previewAlign
                    && this.surfaceAlign == other.surfaceAlign
                    && this.surfaceOffsetY == other.surfaceOffsetY
                    && this.previewMarginLeft == other.previewMarginLeft
                    && this.previewMarginTop == other.previewMarginTop
                    && this.previewMarginRight == other.previewMarginRight
                    && this.previewMarginBottom == other.previewMarginBottom
                    && this.aspectRatio == other.aspectRatio;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Folds the same nine fields as equals, in declaration order. aspectRatio uses the
            // enum's identity-based hashCode, which is stable within a process but can differ
            // between runs.
            int result = surfaceAlign;
            result = 31 * result + surfaceOffsetY;
            result = 31 * result + previewMarginLeft;
            result = 31 * result + previewMarginTop;
            result = 31 * result + previewMarginRight;
            result = 31 * result + previewMarginBottom;
            result = 31 * result + previewOffsetY;
            result = 31 * result + previewAlign;
            result = 31 * result + (aspectRatio != null ? aspectRatio.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "PreviewParams{" +
                    "surfaceAlign=" + surfaceAlign +
                    ", surfaceOffsetY=" + surfaceOffsetY +
                    ", previewMarginLeft=" + previewMarginLeft +
                    ", previewMarginTop=" + previewMarginTop +
                    ", previewMarginRight=" + previewMarginRight +
                    ", previewMarginBottom=" + previewMarginBottom +
                    ", previewOffsetY=" + previewOffsetY +
                    ", previewAlign=" + previewAlign +
                    ", aspectRatio=" + aspectRatio +
                    '}';
        }

    }

    /**
     * Indexed area with its bounds.
     * */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static class FocusArea {

        /**
         * Receives the constructor's index argument as it stands.
         */
        public final int weight;

        public final int left;
        public final int top;
        public final int right;
        public final int bottom;

        public final Rect rect;

        /**
         * rect must be non-null, because its edges are read at once. The four edges and a new Rect
         * copy are stored, so later changes to the caller's Rect do not reach this area.
         */
        public FocusArea(int index, Rect rect) {
            this.weight = index;
            this.left = rect.left;
            this.top = rect.top;
            this.right = rect.right;
            this.bottom = rect.bottom;
            this.rect = new Rect(rect);
        }

    }

    /**
     * Collects camera options and builds the camera.
     * */
    public static class CameraOptions {

        /**
         * Saved configuration provider.
         * */
        ConfigProvider defaults = new ConfigProvider();

        /**
         * Saved gesture detector.
         * */
        CameraGestureDetector gestureDetector;

        /**
         * Saved host container.
         * */
        CameraContainer host;

        /**
         * Flag of auto focus.
         * */
        boolean autoFocus = false;

        /**
         * Saved camera view class.
         * */
        Class cameraClass;

        /**
         * Saved current camera id
         * */
        int cameraId;

        /**
         * Id of the preview layout view.
         * */
        int layoutId;

        /**
         * Behaviors are kept in insertion order, and build() hands the camera to them in that same
         * order.
         */
        List<CameraBehavior> listeners = new ArrayList<>();

        /**
         * Flag of allow or not allow preview stream.
         * */
        boolean previewEnabled = true;

        /**
         * Flag of allow or not allow capture picture.
         * */
        boolean pictureEnabled = true;

        /**
         * Saved camera shutter callback.
         * */
        ShutterListener shutterListener;

        /**
         * Saved security listener callback.
         * */
        SecurityListener securityListener;

        /**
         * Saved camera event listener callback.
         * */
        UiListener uiListener;

        /**
         * Saved gesture listener callback.
         * */
        GestureListener gestureListener;

        /**
         * Saved orientation listener callback.
         * */
        OrientationListener orientationListener;

        /**
         * Saved auto focus listener callback.
         * */
        AutoFocusListener autoFocusListener;

        /**
         * Saved picture callback.
         * */
        PictureListener pictureListener;

        /**
         * Saved preview callback.
         * */
        PreviewListener previewListener;

        boolean fpsEnabled;
        boolean highlightScreen;
        boolean mirrorEnabled = true;
        boolean autoOpenEnabled = true;

        /**
         * Id of the SecurityPrograms XML that an open failure is checked against.
         * */
        int securityFilter = R.xml.camera_security_programs;

        /**
         * Construct camera options saver.
         * @param host host object wrapped into a {@link CameraContainer}
         * @param clazz camera view class type
         * @param layoutId id of the preview layout view
         * */
        public CameraOptions(Object host, Class clazz, int layoutId) {
            // The raw host is wrapped once here. Its context is what the camera controller and
            // each added behavior receive.
            this.host = new CameraContainer(host);
            this.cameraClass = clazz;
            this.layoutId = layoutId;
        }

        private StateCamera createStateCamera() {
            // Each call builds a fresh controller and StateCamera, so calling build() twice yields
            // two independent cameras.
            Camera1Controller cameraApi = new Camera1Controller(host.getContext());
            return new StateCamera(cameraApi);
        }

        /**
         * Set the default configuration options.
         * @param defaultOptions {@link CameraImpl.ConfigProvider}
         * @return {@link CameraOptions}
         * */
        public CameraOptions setConfigProvider(ConfigProvider defaultOptions) {
            // There is no null check, so passing null replaces the default provider with null.
            this.defaults = defaultOptions;
            return this;
        }

        /**
         * Each listener setter stores one listener and replaces any earlier one; only behaviors
         * accumulate.
         */
        public CameraOptions setSecurityListener(SecurityListener listener) {
            this.securityListener = listener;
            return this;
        }

        public CameraOptions setUiListener(UiListener uiListener) {
            this.uiListener = uiListener;
            return this;
        }

        public CameraOptions setGestureListener(GestureListener gestureListener) {
            this.gestureListener = gestureListener;
            return this;
        }

        public CameraOptions frameCallback(PreviewListener frameCallback) {
            this.previewListener = frameCallback;
            return this;
        }

        public CameraOptions setPictureListener(PictureListener pictureListener) {
            this.pictureListener = pictureListener;
            return this;
        }

        /**
         * Null and already-added behaviors (by equals) are ignored. setBehaviors() and setContext()
         * run before the behavior is added, so during those calls the list holds only earlier
         * behaviors.
         */
        public CameraOptions addBehavior(CameraBehavior listener) {
            if (listener != null && !listeners.contains(listener)) {
                // The live list is passed here, not a copy, so a behavior that keeps it sees
                // behaviors added later.
                listener.setBehaviors(listeners);
                listener.setContext(host.getContext());
                listeners.add(listener);
            }
            return this;
        }

        /**
         * With mirroring off, front-camera pictures are not mirrored whatever the auto_mirror
         * setting says.
         */
        public CameraOptions setMirrorEnabled(boolean enabled) {
            this.mirrorEnabled = enabled;
            return this;
        }

        public CameraOptions previewEnabled(boolean value) {
            previewEnabled = value;
            return this;
        }

        public CameraImpl build() {
            // The dispatcher is constructed with this options object before any behavior gets
            // setCamera, so no behavior has a camera while the dispatcher is being built. Every
            // behavior then receives the same dispatcher, which is returned as a CameraImpl.
            StateCamera stateCamera = createStateCamera();
            CameraDispatcher camera = new CameraDispatcher(stateCamera, this);
            for (CameraBehavior listener : listeners) {
                listener.setCamera(camera);
            }
            return camera;
        }

        public CameraOptions autoFocus(boolean value) {
            this.autoFocus = value;
            return this;
        }

        public CameraOptions logging(boolean enabled) {
            // Writes a static flag, so it changes logging for the whole process immediately, not
            // only for the camera that this options object builds.
            LogcatLogger.enabled = enabled;
            return this;
        }


    }

}
