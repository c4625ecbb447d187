/*
 * Hooks a FilterRenderer into the camera preview. onCreate registers with the
 * CameraPreviewController, whose onStart and onStop create and release the renderer, and the stage
 * from getPreviewCallback applies pending filter and strength changes on each frame before
 * rendering. The stage reports itself inactive while no renderer exists or when the builder
 * disabled it; enabled has no setter after build.
 */
package com.elvavik.camera.filter;

import android.os.Bundle;

import com.elvavik.camera.core.CameraBehavior;
import com.elvavik.camera.core.CameraContainer;
import com.elvavik.camera.filter.data.Filter;
import com.elvavik.camera.preview.CameraPreviewController;

/**
 * Live colour filter stage. Its FilterRenderer lives between the preview's onStart and onStop on
 * the GL thread; filter and strength changes from other threads are taken over at the next frame.
 * Whichever was set last wins: a new filter starts at its own strength, setStrength changes the
 * live filter's.
 */
public class RealTimeFilterCompat extends CameraBehavior implements CameraPreviewController.LifecycleListener {
    private volatile boolean enabled;
    private volatile float intensity;
    private volatile Filter filter;
    private volatile boolean filterChanged = false;
    /**
     * Starts true so the first frame applies the builder's intensity; onStart clears only
     * filterChanged, so this survives it unless setFilter ran earlier.
     */
    private volatile boolean strengthChanged = true;
    private FilterRenderer renderer = null;

    private RealTimeFilterCompat(Builder builder) {
        enabled = builder.enabled;
        intensity = builder.intensity;
    }

    @Override
    protected void onCreate(CameraContainer cameraContainer, Bundle bundle) {
        super.onCreate(cameraContainer, bundle);
        final CameraPreviewController preview = findBehavior(CameraPreviewController.class);
        if (preview == null) {
            // Without the preview behavior, onStart never runs and the renderer stays null.
            throw new RuntimeException("You must add CameraPreviewComponent component to camera.");
        }
        preview.addLifecycleListener(this);
    }

    public CameraPreviewController.ProcessorStage getPreviewCallback() {
        return stage;
    }

    private final CameraPreviewController.ProcessorStage stage = new CameraPreviewController.ProcessorStage() {

        @Override
        public int process(int fbo0, int fbo1, int tex0, int tex1, int width, int height) {
            if (filterChanged) {
                // Clearing the flag before reading filter means a setFilter racing with this call
                // sets it again, so the newer filter is applied at the next frame at worst.
                filterChanged = false;
                renderer.setFilter(getContext(), filter);
            }
            if (strengthChanged) {
                strengthChanged = false;
                renderer.getFilter().setIntensity(intensity);
            }
            return renderer.render(tex0, fbo1, tex0, tex1, width, height);
        }

        @Override
        public boolean isActive() {
            // renderer is non-null only from onStart to onStop, so process must run only while
            // this returns true.
            return renderer != null && enabled;
        }
    };

    public void setStrength(float strength) {
        intensity = strength;
        strengthChanged = true;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
        // Dropping a pending strength lets the new filter keep its own strength unless setStrength
        // is called afterwards.
        strengthChanged = false;
        filterChanged = true;
    }

    @Override
    public void onStart() {
        // Releasing first means a repeated onStart replaces the renderer instead of leaving the
        // old one unreleased.
        onStop();
        renderer = new FilterRenderer();
        renderer.setFilter(getContext(), filter);
        filterChanged = false;
    }

    @Override
    public void onStop() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
    }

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

        public RealTimeFilterCompat build() {
            return new RealTimeFilterCompat(this);
        }
    }
}
