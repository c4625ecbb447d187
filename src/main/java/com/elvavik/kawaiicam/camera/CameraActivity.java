/*
 * Hosts a single CameraFragment in the layout's container and forwards back presses and permission
 * results to it. A back press is consumed when the fragment reports that it hid its bottom panel.
 */
package com.elvavik.kawaiicam.camera;

import android.databinding.DataBindingUtil;
import android.os.Bundle;

import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.binding.CameraBaseBinding;
import com.elvavik.kawaiicam.common.BaseActivity;

/**
 * The activity that holds camera fragment
 */
public class CameraActivity extends BaseActivity{
    private CameraBaseBinding binding;
    /**
     * Null in every new activity object, so onCreate always creates a fragment. replace then
     * removes whatever the container already holds.
     */
    private CameraFragment fragment = null;

    @Override
    public void onBackPressed() {
        // If hideBottomPanel returns true, the press is used up. Otherwise the default back
        // handling runs.
        if(fragment != null && fragment.hideBottomPanel()){
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_camera);
        if(fragment == null){
            fragment = CameraFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(binding.flCameraContainer.getId(), fragment, CameraFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(fragment != null){
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
