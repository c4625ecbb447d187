package com.elvavik.kawaiicam.startup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.camera.CameraActivity;
import com.elvavik.kawaiicam.common.BaseActivity;

public class StartupActivity extends BaseActivity {

    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_starting);

    }

    @Override
    protected void onResume() {
        super.onResume();
        navigateToCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The next onResume posts the start again.
        handler.removeCallbacksAndMessages(null);
    }

    private void navigateToCamera() {
        // Runs on the main looper 800 ms later. onResume fires on every return to this screen, and
        // onPause drops the start it posted, so only one is ever pending.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(StartupActivity.this, CameraActivity.class));
                // Finishing here takes the splash off the back stack, so back from the camera does
                // not land on it.
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, 800);
    }

    /**
     * Back is swallowed so the splash cannot be left before the delayed start fires.
     */
    @Override
    public void onBackPressed() {
        // Prevent back
    }
}
