/*
 * Camera behaviour that plugs a MultiPassFilter into the preview pipeline. onCreate registers it
 * as a lifecycle listener of the required CameraPreviewController. onStart builds and initialises
 * a fresh filter, and onStop destroys it. The preview side calls the stage returned by
 * getPreviewCallback, which reports itself active only while a filter exists and the behaviour is
 * enabled. Instances are made through Builder, which fixes the enabled flag and the intensity.
 */
package com.elvavik.camera.filter;

import android.os.Bundle;

import com.elvavik.camera.core.CameraBehavior;
import com.elvavik.camera.core.CameraContainer;
import com.elvavik.camera.log.LogcatLogger;
import com.elvavik.camera.preview.CameraPreviewController;
import com.elvavik.library.log.Logger;

public class SkinBeautyFilter extends CameraBehavior implements CameraPreviewController.LifecycleListener {
    private Logger logger = LogcatLogger.getInstance();
    /**
     * Volatile so that reads from the stage's calling thread see the latest write.
     */
    private volatile boolean enabled = true;
    private volatile float intensity = 1F;
    private MultiPassFilter filter = null;

    private SkinBeautyFilter(Builder builder) {
        enabled = builder.enabled;
        intensity = builder.intensity;
    }

    @Override
    protected void onCreate(CameraContainer cameraContainer, Bundle bundle) {
        super.onCreate(cameraContainer, bundle);
        final CameraPreviewController preview = findBehavior(CameraPreviewController.class);
        // Throws at creation time if no CameraPreviewController behaviour is present, since the
        // filter's lifetime follows that controller's callbacks.
        if (preview == null) {
            throw new RuntimeException("You must add CameraPreviewComponent component to camera.");
        }
        preview.addLifecycleListener(this);
    }

    public CameraPreviewController.ProcessorStage getPreviewCallback() {
        return stage;
    }

    // Preview stage that runs the beauty filter while it exists and is enabled.
    private CameraPreviewController.ProcessorStage stage = new CameraPreviewController.ProcessorStage () {

        @Override
        public int process(int oesSource, int oesBuffer, int oesTexture, int fboTexture, int width, int height) {
            // Intensity is forwarded as the filter's halftone scale on every frame, so a change
            // takes effect on the next processed frame.
            filter.setOutputSize(width, height);
            filter.setHalftoneScale(intensity);
            return filter.process(oesSource, oesBuffer, oesTexture, fboTexture);
        }

        @Override
        public boolean isActive() {
            return filter != null && enabled;
        }

    };

    private void releaseFilter() {
        if (filter != null) {
            filter.destroy();
            filter = null;
        }
        logger.log("SkinBeautyFilter released.", Logger.LogLevel.DEBUG);
    }


    @Override
    public void onStart() {
        // Releases any filter left from an earlier start, so repeated onStart calls do not keep
        // two filters alive.
        releaseFilter();
        filter = new MultiPassFilter(this.getContext(), false);
        filter.init();
        logger.log("SkinBeautyFilter created.", Logger.LogLevel.DEBUG);
    }

    @Override
    public void onStop() {
        releaseFilter();
    }

    /**
     * Defaults to enabled with intensity 1 when the setters are not called.
     */
    public static final class Builder {
        private boolean enabled = true;
        private float intensity = 1f;

        public Builder setIntensity(float intensity) {
            this.intensity = intensity;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public SkinBeautyFilter build() {
            return new SkinBeautyFilter(this);
        }
    }

}
