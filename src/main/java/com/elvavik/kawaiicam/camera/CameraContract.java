/*
 * Declares the three roles of the camera screen: module, presenter and view. IModule and
 * IPresenter are LifecycleObservers whose six annotated methods receive create through destroy
 * once added to a Lifecycle. Every other IPresenter method appears with the same signature in
 * IModule. IModule adds attachView, getParams and resetCamera. The module reports back through its
 * nested ModuleView, and CameraView is the interface for the screen itself.
 */
package com.elvavik.kawaiicam.camera;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.elvavik.camera.core.CameraImpl;
import com.elvavik.camera.filter.data.Filter;
import com.elvavik.kawaiicam.camera.model.CameraParamsModel;

import java.util.List;

/**
 * Camera contract for managing the View<->Presenter<->Module
 *  * Module : CameraContract.IModule
 *  * Presenter : CameraContract.IPresenter
 *  * View : CameraContract.CameraView
 */
public class CameraContract {

    public interface IModule extends LifecycleObserver{

        /**
         * The listener the module calls back, registered through attachView.
         */
        interface ModuleView{

            void onStateChanged(CameraImpl.CameraInfo info);

            void onPictureTaken(CameraImpl cameraImpl, CameraImpl.CameraInfo info, CameraImpl.JpegPicture picture);

            void onCameraDeniedBySecurity();

            void onSingleTapInDisplayArea(MotionEvent downEvent, MotionEvent upEvent);

            void showSecurityPrograms(List<CameraImpl.SecurityProgram> programs);

            void showFlashMode(CameraImpl.FlashMode mode);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        void onCreate();

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void onStart();

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        void onResume();

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        void onPause();

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onStop();

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        void onDestroy();
        //public lifecycle compatible functions
        void onAttach(Object host, Bundle savedInstanceState);

        void attachView(ModuleView view);

        CameraParamsModel getParams();

        void resetCamera();

        void setAspectRatio(CameraImpl.AspectRatio ratio);

        void setFilter(Filter filter);

        void saveState(Bundle outState);

        boolean switchCamera();

        void setFilterStrength(float strength);

        void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults);

        boolean setFlashMode(CameraImpl.FlashMode mode);

        void takePicture(boolean enableShutter, boolean restartPreview);

        void onViewCreated(View view, Bundle savedInstanceState);
    }

    public interface IPresenter extends LifecycleObserver{

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        void onCreate();

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void onStart();

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        void onResume();

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        void onPause();

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onStop();

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        void onDestroy();

        //public lifecycle compatible functions
        void onAttach(Object host, Bundle savedInstanceState);

        void setFilterStrength(float strength);

        void setFilter(Filter filter);

        void setAspectRatio(CameraImpl.AspectRatio ratio);

        void saveState(Bundle outState);

        void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults);

        boolean setFlashMode(CameraImpl.FlashMode mode);

        boolean switchCamera();

        void takePicture(boolean enableShutter, boolean restartPreview);

        void onViewCreated(View view, Bundle savedInstanceState);
    }

    /**
     * Shares onCameraDeniedBySecurity, showSecurityPrograms and onSingleTapInDisplayArea with
     * ModuleView. It adds getContext, loading display and a method that takes the list of flash
     * modes.
     */
    public interface CameraView{
        Context getContext();

        void onCameraDeniedBySecurity();

        void showLoading();

        void hideLoading();

        void showSecurityPrograms(List<CameraImpl.SecurityProgram> programs);

        void showFlashModes(List<CameraImpl.FlashMode> supportedFlashModes);

        void showFlashMode(CameraImpl.FlashMode flashMode);

        void onSingleTapInDisplayArea(MotionEvent downEvent, MotionEvent upEvent);
    }
}
