package com.elvavik.camera.filter;

import android.os.Bundle;

import com.elvavik.camera.core.CameraBehavior;
import com.elvavik.camera.core.CameraContainer;
import com.elvavik.camera.preview.CameraPreviewController;

/**
 * A filter stage of the GL preview, built with its enabled flag and intensity. It listens to the
 * camera's CameraPreviewController, whose onStart and onStop make and drop its GL work.
 */
public abstract class PreviewStageBehavior extends CameraBehavior implements CameraPreviewController.LifecycleListener {
    protected volatile boolean enabled;
    protected volatile float intensity;

    PreviewStageBehavior(Builder<?> builder) {
        enabled = builder.enabled;
        intensity = builder.intensity;
    }

    @Override
    protected void onCreate(CameraContainer cameraContainer, Bundle bundle) {
        super.onCreate(cameraContainer, bundle);
        // A CameraPreviewController behavior is required because the filter is created and
        // destroyed from its lifecycle callbacks. Without one, this throws instead of running with
        // no filter.
        final CameraPreviewController componentProvider = findBehavior(CameraPreviewController.class);
        if (componentProvider == null) {
            throw new RuntimeException("You must add CameraPreviewComponent component to camera.");
        }
        componentProvider.addLifecycleListener(this);
    }

    public abstract static class Builder<T extends PreviewStageBehavior> {
        private boolean enabled = true;
        private float intensity = 1f;

        public Builder<T> setIntensity(float intensity) {
            this.intensity = intensity;
            return this;
        }

        public Builder<T> setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public abstract T build();
    }
}
