/*
 * Mediates between the camera module and the camera screen: lifecycle, permission and user
 * commands from the view are forwarded to the module, and module callbacks such as state changes,
 * flash mode, security notices and taps are passed to the view, most of them behind null checks. A
 * taken picture is decoded and downscaled on a background task. Then, on the UI thread, it is put
 * in ResultBitmapCache and the editor is opened with a copy of the current parameters. The
 * main-looper handler created in onAttach serves only the fallback path and is cleared in
 * onDestroy.
 */
package com.elvavik.kawaiicam.camera.model;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;

import com.elvavik.camera.BitmapTransforms;
import com.elvavik.camera.core.CameraImpl;
import com.elvavik.camera.filter.data.Filter;
import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.analytics.AnalyticsManager;
import com.elvavik.kawaiicam.app.KawaiiCamApplication;
import com.elvavik.kawaiicam.camera.CameraActivity;
import com.elvavik.kawaiicam.camera.CameraContract;
import com.elvavik.kawaiicam.common.util.PermissionUtil;
import com.elvavik.kawaiicam.editor.EditorActivity;
import com.elvavik.library.common.Toaster;
import com.elvavik.library.log.Logger;
import com.elvavik.library.log.LoggerFactory;
import com.elvavik.library.task.PriorityTask;
import com.elvavik.library.task.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

public class CameraPresenter implements CameraContract.IModule.ModuleView, CameraContract.IPresenter{

	private static final String TAG = CameraPresenter.class.getSimpleName();
	private Logger logger = LoggerFactory.forTag(TAG);

	private CameraContract.IModule module = null;
	private CameraContract.CameraView view = null;

    private Handler handler = null;
	
	public CameraPresenter(CameraContract.IModule module, CameraContract.CameraView view) {
		this.module = module;
		this.view = view;
	}
	
	private boolean isCameraPermissionMissing(){
		return !PermissionUtil.hasPermission(view.getContext(), Manifest.permission.CAMERA);
	}
	
	/**
	 * Asks only for the permissions still missing, currently just CAMERA, with request code 1; the
	 * view's context must be an Activity because it is cast to one.
	 */
	private void requestCameraPermission(){
		List<String> permissions = new ArrayList<>();
		if(!PermissionUtil.hasPermission(view.getContext(), Manifest.permission.CAMERA))
			permissions.add(Manifest.permission.CAMERA);
		
		ActivityCompat.requestPermissions((Activity) view.getContext(),
				permissions.toArray(new String[permissions.size()]), 1);
	}
	
	/**
	 * Sends two analytics events per capture: one for the filter in use, with a fixed label when
	 * no filter is set, and one for the capture itself.
	 */
	private void reportCameraStats(){
		Filter filter = module.getParams().mFilter;
		String filterName = (filter == null ? "原图" : filter.getName());
		AnalyticsManager.getInstance().onEventWithProperty(KawaiiCamApplication.getInstance(), "kwi_camera_filter_used", "滤镜名称", filterName);
		AnalyticsManager.getInstance().onEvent(KawaiiCamApplication.getInstance(), "kwi_camera_capture");
	}

    @Override
    public void onAttach(Object host, Bundle savedInstanceState) {
        // attachView runs before the module's onAttach, so the module already holds this presenter
        // when its attach logic runs.
        if (module != null) {
            module.attachView(this);
            module.onAttach(host, savedInstanceState);
        }

        // Created once and reused across attaches; only the fallback path in onPictureTaken posts
        // to it.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

	@Override
	public void onCameraDeniedBySecurity() {
		if(view != null) {
			view.onCameraDeniedBySecurity();
		}
	}
	
	@Override
	public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(null != module)
			module.handlePermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	public void onViewCreated(View view, Bundle bundle) {
		if(null != module)
			module.onViewCreated(view, bundle);
		
		if(isCameraPermissionMissing()){
			requestCameraPermission();
		}
	}
	
	@Override
	public void saveState(Bundle outState) {
		if(null != module)
			module.saveState(outState);
	}

	@Override
	public void onCreate() {
		
	}

	@Override
	public void onStart() {
		
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public void onPause() {
		
	}
	
	@Override
	public void onStop() {
		
	}

	@Override
	public void onDestroy() {
		
		// A null token removes every pending post, so a queued hideLoading and resetCamera from
		// the fallback path is dropped; nulling the field keeps later tasks from posting.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	@Override
	public void setFilterStrength(float strength) {
		if(module != null)
			module.setFilterStrength(strength);
	}

	@Override
	public void onStateChanged(CameraImpl.CameraInfo state) {
		// Only the flash modes of the new state reach the view.
		if(view != null && module != null) {
			view.showFlashModes(state.getFlashModes());
		}
	}

	@Override
	public void setAspectRatio(CameraImpl.AspectRatio aspectRatio) {
		if(module != null) {
			module.setAspectRatio(aspectRatio);
		}
	}

	@Override
	public boolean setFlashMode(CameraImpl.FlashMode flashMode) {
		if(module != null) {
			return module.setFlashMode(flashMode);
		}
		
		return false;
	}

	@Override
	public void showFlashMode(CameraImpl.FlashMode flashMode) {
		if(view != null) {
			view.showFlashMode(flashMode);
		}
	}

	@Override
	public void takePicture(boolean enableShutter, boolean restartPreview) {
		if(module != null) {
			module.takePicture(enableShutter, restartPreview);
			// Stats are reported on every call, whatever the values of the flags.
			reportCameraStats();
		}
	}

	@Override
	public boolean switchCamera() {
		if (module != null) {
			return module.switchCamera();
		}
		return false;
	}

	@Override
	public void setFilter(Filter filter) {
		if(module != null) {
			module.setFilter(filter);
		}
	}

    @Override
    public void onPictureTaken(CameraImpl cameraImpl, final CameraImpl.CameraInfo state, final CameraImpl.JpegPicture jpegPicture) {
        // Loading stays visible until one of the result paths below calls hideLoading.
        logger.log("onJpegPictureTaken pictureInfo = " + jpegPicture.toString(), Logger.LogLevel.DEBUG);
        view.showLoading();

        TaskExecutor.getInstance().execute(new PriorityTask("SavePictureTask") {

            @Override
            public void doWork() {
                Bitmap bitmap = BitmapTransforms.decode(jpegPicture);
                // Caps the longer side at 2560 px and keeps the aspect ratio, rounding the other
                // side by adding 0.5 before truncation. Example: 4000x3000 has ratio 1.3333, so it
                // becomes 2560 x (int)(1920.0 + 0.5) = 2560x1920; 3000x4000 has ratio 0.75 and
                // becomes 1920x2560; a square above the limit takes the second branch and becomes
                // 2560x2560.
                if (bitmap != null && (bitmap.getWidth() > 2560 || bitmap.getHeight() > 2560)) {
                    float ratio =  (bitmap.getWidth() * 1.0f / bitmap.getHeight());
                    final Bitmap resultBitmap;
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        //宽图
                        resultBitmap = BitmapTransforms.scale(bitmap, 2560, (int)(2560.0f / ratio + 0.5f), true);
                    } else {
                        resultBitmap = BitmapTransforms.scale(bitmap, (int)(ratio * 2560.0f + 0.5f), 2560, true);
                    }

                    bitmap = resultBitmap;
                }

                // Results go to the UI only when the view's context is a CameraActivity, whose
                // runOnUiThread is used to update views and start the editor.
                if (CameraPresenter.this.view.getContext() != null && CameraPresenter.this.view.getContext() instanceof CameraActivity) {
                    final CameraActivity activity = (CameraActivity)CameraPresenter.this.view.getContext();
                    final Bitmap picture = bitmap;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CameraPresenter.this.view.hideLoading();
                            if (picture != null && !picture.isRecycled()) {
                                // The bitmap is passed through the cache rather than the Intent;
                                // only a copy of the module's params, taken at this moment,
                                // travels as the extra.
                                ResultBitmapCache.getInstance().putResultBitmap(picture);
                                CameraParamsModel params = CameraPresenter.this.module.getParams().cloneParams();
                                Intent i = new Intent(activity, EditorActivity.class);
                                i.putExtra(CameraParamsModel.ExtraCameraParams, params);
                                activity.startActivity(i);
                                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            } else {
                                // A null or recycled bitmap resets the camera and shows a failure
                                // toast instead of opening the editor.
                                CameraPresenter.this.logger.log("resultBitmap == null", Logger.LogLevel.DEBUG);
                                CameraPresenter.this.module.resetCamera();
                                Toaster.show(activity, R.string.camera_take_picture_failed);
                            }
                        }
                    });
                } else{
                    // For any other context the bitmap is discarded, and the handler hides loading
                    // and resets the camera; if onDestroy has already cleared the handler, nothing
                    // is posted.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                CameraPresenter.this.view.hideLoading();
                                CameraPresenter.this.module.resetCamera();
                            }
                        });

                    }
                }

            }
        });
    }

    @Override
    public void showSecurityPrograms(List<CameraImpl.SecurityProgram> programs) {
        if (view != null) {
            view.showSecurityPrograms(programs);
        }
    }

    @Override
    public void onSingleTapInDisplayArea(MotionEvent downEvent, MotionEvent upEvent) {
        if (view != null) {
            view.onSingleTapInDisplayArea(downEvent, upEvent);
        }
    }

}
