/*
 * Camera screen that sends button, seek bar and filter choices to a presenter and shows what the
 * presenter reports: flash modes, loading, and camera errors. The filter list sits in a child
 * FilterFragment, found by tag or created, and BottomPanelController slides it in and out.
 * onCreate builds the view model and presenter and registers both as lifecycle observers.
 * onCreateView inflates the binding, attaches the presenter and builds the panel controller.
 * onViewCreated binds the listeners and passes the view to the presenter.
 */
package com.elvavik.kawaiicam.camera;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.elvavik.camera.core.CameraImpl;
import com.elvavik.camera.filter.data.Filter;
import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.album.AlbumActivity;
import com.elvavik.kawaiicam.analytics.AnalyticsManager;
import com.elvavik.kawaiicam.binding.FragmentCameraBaseBinding;
import com.elvavik.kawaiicam.camera.model.CameraPresenter;
import com.elvavik.kawaiicam.camera.model.CameraViewModel;
import com.elvavik.kawaiicam.camera.widget.AspectRatioButton;
import com.elvavik.kawaiicam.camera.widget.FlashButton;
import com.elvavik.kawaiicam.common.BaseFragment;
import com.elvavik.library.common.ClickUtils;
import com.elvavik.library.log.Logger;
import com.elvavik.library.log.LoggerFactory;

import java.util.List;

/**
 * Camera screen. presenter is assigned only in onCreate(Bundle), and onCreateView, onViewCreated and
 * every listener here use it, so none of them may run before onCreate(Bundle).
 */
public class CameraFragment extends BaseFragment implements View.OnClickListener, CameraContract.CameraView {
    public static final String TAG = "CameraFragment";
    /**
     * Tagged with TAG; used here only to log permission results.
     */
    private Logger logger = LoggerFactory.forTag(CameraFragment.TAG);
    private FragmentCameraBaseBinding binding = null;
    private BottomPanelController bottomPanel = null;
    private CameraContract.IPresenter presenter = null;
    private FilterFragment filterFragment = null;
    /**
     * Sends a chosen filter to the presenter and moves the seek bar to that filter's strength. The
     * bar is shown only while hasSelectedFilter() is true.
     */
    private FilterFragment.FilterSelectedListener filterListener = new FilterFragment.FilterSelectedListener() {
        @Override
        public void onFilterSelected(Filter filter) {
            presenter.setFilter(filter);
            // Strength 0..1 maps to progress 0..100; the cast truncates, so 0.555 becomes 55.
            binding.seekBarFilterStrength.setProgress((int) (filter.getStrength() * 100));
            setSeekBarVisible(filterFragment.hasSelectedFilter());
        }
    };

    /**
     * Only user drags are forwarded. setProgress in filterListener reports fromUser false, so it
     * does not echo back to the presenter. Progress 65 sends 0.65.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                presenter.setFilterStrength(progress / 100.0f);
                // The strength is also stored on the fragment's selected filter, so choosing that
                // filter again restores the bar to this value.
                filterFragment.setFilterStrength(progress / 100.0f);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private void setSeekBarVisible(boolean visible) {
        binding.seekBarFilterStrength.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Wires every control on the camera screen to this fragment or to the presenter. It is called
     * from onViewCreated, after the binding exists.
     */
    private void bindClickListeners() {
        binding.btnSwitchCamera.setVisibility(View.VISIBLE);
        binding.btnSwitchCamera.setOnClickListener(this);
        //隐藏闪光灯
        binding.btnFlash.setVisibility(View.INVISIBLE);
        // The flash button gets a listener even though it starts invisible, so mode changes still
        // reach the presenter once it is shown.
        binding.btnFlash.setOnFlashModeChangeListener(new FlashButton.FlashModeChangeListener() {
            @Override
            public void onFlashModeChanged(CameraImpl.FlashMode flashMode) {
                presenter.setFlashMode(flashMode);
            }
        });
        //调整缩放比
        binding.btnAspectRatio.setOnAspectRatioChangeListener(new AspectRatioButton.AspectRatioChangeListener() {
            @Override
            public void onAspectRatioChanged(CameraImpl.AspectRatio ratio) {
                presenter.setAspectRatio(ratio);
            }
        });
        binding.btnTakePicture.setOnClickListener(this);
        binding.btnAlbum.setOnClickListener(this);
        binding.btnFilter.setOnClickListener(this);

        binding.seekBarFilterStrength.setOnSeekBarChangeListener(seekBarListener);
    }

    private void onFilterButtonClick() {
        // Nothing happens while getActivity() returns null.
        if (getActivity() == null) {
            return;
        }
        int state = bottomPanel.getState();
        if (state == BottomPanelController.STATE_IN) {
            //退出滤镜列表
            bottomPanel.hide(getChildFragmentManager());
        } else {
            // The fragment is looked up by tag first, so a fragment the child manager already
            // holds is reused instead of added again.
            filterFragment = (FilterFragment) getChildFragmentManager().findFragmentByTag(FilterFragment.TAG);
            if (filterFragment == null) {
                filterFragment = FilterFragment.newInstance();
            } else {
                if (filterFragment.isAdded()) {
                    // A reused fragment that is still added is hidden synchronously, so the show
                    // transaction and slide-in in show() start from hidden.
                    getChildFragmentManager().beginTransaction().hide(filterFragment).commitNow();
                }
            }
            // Set on every open because filterFragment may be a different instance from the one
            // that last had the listener.
            filterFragment.setOnFilterSelectedListener(filterListener);
            bottomPanel.show(filterFragment, getChildFragmentManager(), filterFragment.hasSelectedFilter());
        }
    }

    /**
     * The last error dialog shown; kept so the next error can dismiss it first.
     */
    private AlertDialog errorDialog;

    /**
     * Skipped while getActivity() is null or finishing. Any earlier dialog is dismissed first, so dialogs do
     * not pile up.
     */
    private void showCameraError() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            dismissErrorDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.camera_error_title));
            builder.setMessage(getString(R.string.camera_error_message));
            // A null listener still closes the dialog when the button is tapped.
            builder.setPositiveButton(getString(R.string.permission_error_got_it), null);
            errorDialog  = builder.show();
        }
    }

    private void dismissErrorDialog() {
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }

    public static CameraFragment newInstance()
    {
        // Takes no arguments; all setup happens in the lifecycle methods.
        return new CameraFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_camera, container, false);
        // presenter must already be set here; it is assigned only in onCreate(Bundle).
        presenter.onAttach(this, savedInstanceState);
        // A new controller is made for each created view, and its constructor registers the layout
        // listener on this binding.
        bottomPanel = new BottomPanelController(binding);
        return binding.getRoot();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        logger.log("onRequestPermissionsResult", Logger.LogLevel.DEBUG);
        // The presenter sees the result first. Each denied CAMERA entry then opens the error
        // dialog, and dismissErrorDialog keeps only one dialog open.
        presenter.handlePermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            if (Manifest.permission.CAMERA.equals(permissions[i])) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    showCameraError();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CameraViewModel viewModel = new CameraViewModel(getContext());
        presenter = new CameraPresenter(viewModel, this);
        // Registering both lets them follow this fragment's lifecycle events; the view model is
        // registered first.
        getLifecycle().addObserver(viewModel);
        getLifecycle().addObserver(presenter);
    }

    @Override
    public void onSingleTapInDisplayArea(MotionEvent downEvent, MotionEvent upEvent) {
        // A tap in the display area only closes the panel; when it is already out, nothing happens.
        if (bottomPanel.getState() == BottomPanelController.STATE_IN) {
            bottomPanel.hide(getChildFragmentManager());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are bound before the presenter gets the view.
        bindClickListeners();
        presenter.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void showFlashMode(CameraImpl.FlashMode flashMode) {
        binding.btnFlash.setCurrentFlashMode(flashMode);
    }

    @Override
    public void showFlashModes(List<CameraImpl.FlashMode> supportedFlashModes) {
        binding.btnFlash.setSupportedFlashModes(supportedFlashModes);
    }

    /**
     * Closes the panel. Returns true only if it was in and has now been hidden.
     */
    public boolean hideBottomPanel() {
        if (bottomPanel.hide(getChildFragmentManager())) {
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter writes its own state; the same bundle comes back as savedInstanceState in
        // onAttach and onViewCreated.
        presenter.saveState(outState);
    }

    @Override
    public void showSecurityPrograms(List<CameraImpl.SecurityProgram> securityPrograms) {
        // Any report from this callback shows the same generic camera error dialog.
        showCameraError();

    }

    @Override
    public void onCameraDeniedBySecurity() {
        showCameraError();
    }

    @Override
    public void hideLoading() {
        // GONE also frees the loading container's layout space.
        binding.flLoadingContainer.setVisibility(View.GONE);
    }

    @Override
    public void showLoading() {
        binding.flLoadingContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // One shared guard drops a quick second tap on any of these buttons.
        if (ClickUtils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.mBtnTakePicture:
                presenter.takePicture(false,false);
                break;
            case R.id.mBtnFilter:
                onFilterButtonClick();
                break;
            case R.id.mBtnSwitch:
                presenter.switchCamera();
                break;
            case R.id.mBtnAlbum:
                // The album opens only while getActivity() is non-null, and its enter animation is set right
                // after starting it.
                if(getActivity()!= null){
                    startActivity(new Intent(getActivity(), AlbumActivity.class));
                    getActivity().overridePendingTransition(R.anim.album_in,R.anim.no_anim);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The event is sent on every resume, not only when the camera is first opened.
        AnalyticsManager.getInstance().onEvent(getContext(),"kwi_open_camera");

    }
}
