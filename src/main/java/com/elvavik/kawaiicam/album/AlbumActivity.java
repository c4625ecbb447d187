/*
 * Shows the device's photos in a three-column grid, grouped by folder, with a folder list that
 * slides down over the grid for switching folders. Tapping a photo opens the editor with that
 * photo's path and closes this screen. On creation both lists are wired up, and then either
 * write-storage permission is requested or a background scan starts; the permission result decides
 * between loading and an error dialog. The scan runs on TaskExecutor and its results are applied
 * on the UI thread: the first folder named "Camera" fills the grid, and every folder fills the
 * folder list.
 */
package com.elvavik.kawaiicam.album;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.elvavik.kawaiicam.R;
import com.elvavik.kawaiicam.analytics.AnalyticsManager;
import com.elvavik.kawaiicam.binding.AlbumBaseBinding;
import com.elvavik.kawaiicam.common.BaseActivity;
import com.elvavik.kawaiicam.common.util.PermissionUtil;
import com.elvavik.kawaiicam.editor.EditorActivity;
import com.elvavik.library.common.ScreenUtils;
import com.elvavik.library.task.PriorityTask;
import com.elvavik.library.task.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

public class AlbumActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AlbumActivity";
    /**
     * Set in onCreate and used for every view access afterwards, so initViews has to run after it
     * is assigned.
     */
    private AlbumBaseBinding binding;
    private PicAdapter picAdapter;
    private DirAdapter dirAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_album);
        initViews();
        // Without storage access the scan is not started here; it starts later from
        // onRequestPermissionsResult.
        if (isStoragePermissionMissing()) {
            requestStoragePermission();
        } else {
            loadAlbums();
        }
    }

    private void initViews() {
        binding.ivBack.setOnClickListener(this);
        binding.ivSelect.setOnClickListener(this);
        // The header starts at "Camera", the folder loadAlbums picks first; if no folder has that
        // name, the grid stays empty until the user picks a folder.
        binding.tvDirectoryName.setText("Camera");
        binding.tvDirectoryName.setOnClickListener(this);
        picAdapter = new PicAdapter(this);
        // The selected path goes to the editor under the "path" extra, and finish removes this
        // screen from the back stack.
        picAdapter.setListener(path -> {
            Intent intent = new Intent(AlbumActivity.this, EditorActivity.class);
            intent.putExtra("path", path);
            startActivity(intent);
            finish();
        });
        // Three columns, matching PicAdapter's cell size of one third of the screen's short side.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        binding.rvPicList.setLayoutManager(layoutManager);
        binding.rvPicList.setHasFixedSize(true);
        // With no item animator, swapping the whole list when the folder changes redraws it
        // without change animations.
        binding.rvPicList.setItemAnimator(null);
        binding.rvPicList.setAdapter(picAdapter);
        dirAdapter = new DirAdapter(this);
        // Picking a folder refills the grid and the header, then slides the panel away.
        dirAdapter.setListener(bean -> {
            updateAlbum(bean);
            animateDirList(false);
        });
        LinearLayoutManager dirLayoutManager = new LinearLayoutManager(getBaseContext());
        dirLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        binding.rvDirList.setLayoutManager(dirLayoutManager);
        binding.rvDirList.setItemAnimator(null);
        binding.rvDirList.setAdapter(dirAdapter);
        // Taps on the panel container that the list does not consume close the panel.
        binding.rlDir.setOnClickListener(v -> animateDirList(false));
    }

    private void loadAlbums() {
        // AlbumLoader queries on the worker thread, and runOnUiThread applies the results, because
        // adapters and views are only touched on the main thread.
        TaskExecutor.getInstance().execute(new PriorityTask("album_pic") {
            @Override
            public void doWork() {
                AlbumLoader albumLoader = new AlbumLoader(AlbumActivity.this);
                albumLoader.scan();
                runOnUiThread(
                        () -> {
                            // Folders arrive in the order of their newest picture, so this picks
                            // the first "Camera" folder in that order.
                            List<AlbumBean> dirs = albumLoader.getDirs();
                            for (AlbumBean dir : dirs) {
                                if ("Camera".equals(dir.getDirName())) {
                                    updateAlbum(dir);
                                    break;
                                }
                            }
                            // The adapter keeps the loader's list object itself, and
                            // notifyDataSetChanged makes the new rows appear.
                            dirAdapter.setDirs(dirs);
                            dirAdapter.notifyDataSetChanged();
                        });
            }
        });
    }

    /**
     * The grid takes the bean's own picture list, and the header shows the folder's display name.
     */
    private void updateAlbum(AlbumBean bean) {
        picAdapter.setPics(bean.getPics());
        picAdapter.notifyDataSetChanged();
        binding.tvDirectoryName.setText(bean.getDirName());
    }

    private void toggleDirList() {
        // GONE means the panel is hidden, so it is shown. In every other state it is hidden,
        // including while a show animation is still running.
        animateDirList(binding.rlDir.getVisibility() == View.GONE);
    }

    /**
     * Slides the folder list between 300dp above its place and its place, over 350 ms. Showing
     * makes rlDir visible at animation start so the slide-in can be seen; hiding sets it GONE only
     * at animation end so the slide-out can be seen. Each call starts a new animator without
     * cancelling one that is already running.
     */
    private void animateDirList(boolean show) {
        ObjectAnimator objectAnimator;
        if (show) {
            objectAnimator = ObjectAnimator.ofFloat(
                    binding.rvDirList, "translationY",
                    -ScreenUtils.dipToPx(this, 300.0F), 0.0F);
            objectAnimator.setDuration(350);
            objectAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    binding.rlDir.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            objectAnimator = ObjectAnimator.ofFloat(
                    binding.rvDirList, "translationY",
                    0.0F, -ScreenUtils.dipToPx(this, 300.0F));
            objectAnimator.setDuration(350);
            objectAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    binding.rlDir.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        objectAnimator.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the album-open event on every resume, not only on first creation.
        AnalyticsManager.getInstance().onEvent(this, "kwi_open_album");
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open folder panel; only when the panel is hidden does it leave,
        // using the album_out transition.
        if (binding.rlDir.getVisibility() == View.VISIBLE) {
            animateDirList(false);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.no_anim, R.anim.album_out);
        }
    }

    private boolean isStoragePermissionMissing() {
        // Only write-storage is checked; the same permission is what requestStoragePermission asks
        // for.
        return !(PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    private void requestStoragePermission() {
        List<String> permissionsToRequest = new ArrayList<>();
        if (!PermissionUtil.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // The result handler reacts to each entry by permission name rather than by this request
        // code of 1.
        ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                1);
    }

    /**
     * The dialog's only button finishes the activity, so a denial leaves the album screen.
     */
    private void showPermissionError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.album_error_title));
        builder.setMessage(getString(R.string.album_error_message));
        builder.setPositiveButton(
                getString(R.string.permission_error_got_it),
                ((dialog, which) -> {
                    finish();
                }));
        builder.show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied write-storage entry shows the error; any other entry starts a load. An empty
        // result, as from an interrupted request, does neither.
        for (int i = 0; i < permissions.length; i++) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                showPermissionError();
            } else {
                loadAlbums();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The header and the select icon both toggle the folder panel. The back icon finishes
        // without the album_out transition that onBackPressed uses.
        switch (v.getId()) {
            case R.id.mTvDirectoryName:
            case R.id.mIvSelect:
                toggleDirList();
                break;
            case R.id.mIvBack:
                finish();
                break;
            default:
                break;
        }

    }
}
