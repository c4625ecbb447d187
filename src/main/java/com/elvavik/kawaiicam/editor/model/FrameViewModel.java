/*
 * Builds the list of photo frames from the app's assets on a background task and publishes it
 * through LiveData. Each folder under "frame" is named by a numeric id and holds a plist with the
 * frame's name, background colour and rectangles. loadFrames posts true to the loading flag,
 * parses every folder, posts the list sorted by descending id, and posts false in a finally block.
 * The getters create their LiveData lazily, and postValue is used because the work runs off the
 * main thread.
 */
package com.elvavik.kawaiicam.editor.model;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.elvavik.library.task.PriorityTask;
import com.elvavik.library.task.TaskExecutor;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FrameViewModel extends AndroidViewModel {

    private MutableLiveData<List<FrameItem>> framesLiveData = null;
    private MutableLiveData<Boolean> loadingLiveData = null;

    public FrameViewModel(Application application) {
        super(application);
    }

    /**
     * Lazily created so observers and the background task share one instance; this creation is not
     * synchronized.
     */
    public MutableLiveData<List<FrameItem>> getFrames() {
        if (framesLiveData == null) {
            framesLiveData = new MutableLiveData<>();
        }
        return framesLiveData;
    }

    public MutableLiveData<Boolean> getLoading() {
        if (loadingLiveData == null) {
            loadingLiveData = new MutableLiveData<>();
        }
        return loadingLiveData;
    }

    public void loadFrames() {
        getLoading().postValue(true);
        TaskExecutor.getInstance().execute(new PriorityTask("LoadFrameMaterialsTask") {
            @Override
            public void doWork() {
                try {

                    AssetManager manager = getApplication().getAssets();
                    // A missing or empty folder list posts an empty list rather than leaving the
                    // frames unset.
                    String[] folders = manager.list("frame");
                    if (folders == null || folders.length == 0) {
                        getFrames().postValue(new ArrayList<FrameItem>());
                    } else {

                        // Sort with descend.
                        List<FrameItem> frameItems = new ArrayList<>(folders.length);
                        for (int i = 0; i < folders.length; i++) {
                            FrameItem frameItem = new FrameItem();
                            // Folder names must parse as integers; a non-numeric name throws, the
                            // catch below ends the whole load, no list is posted, and loading
                            // still turns false.
                            frameItem.mId = Integer.valueOf(folders[i]);
                            frameItem.mPlistConfigPath = "frame/" + folders[i] + "/" + folders[i] + ".plist";
                            frameItem.mThumbnail = "file:///android_asset/frame/" + folders[i] + "/icon_" + folders[i] + ".jpg";
                            InputStream inputStream = manager.open(frameItem.mPlistConfigPath);
                            NSDictionary dict = (NSDictionary) PropertyListParser.parse(inputStream);
                            // A plist that parses to null is skipped after closing its stream.
                            if (dict == null) {
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                                continue;
                            }

                            // Resolve properties.
                            frameItem.mName = getPlistString(dict, "name");
                            frameItem.mBackgroundColor = getPlistString(dict, "backgroundColor");
                            frameItem.mPhotoRectF = parseRectF(getPlistString(dict, "photoRect"));

                            String foregroundImagePath = getPlistString(dict, "foregroundImagePath");
                            if (!TextUtils.isEmpty(foregroundImagePath)) {
                                // The plist gives a file name relative to the frame's folder; when
                                // it is absent, the path is left unset.
                                frameItem.mForegroundImagePath = "frame/" + folders[i] + "/" + foregroundImagePath;
                            }
                            frameItem.mForegroundRectF = parseRectF(getPlistString(dict, "foregroundRect"));
                            frameItems.add(frameItem);
                            if (inputStream != null) {
                                inputStream.close();
                            }

                            // Comparing j to i orders ids from high to low, e.g. 3, 7, 5 becomes
                            // 7, 5, 3. The sort runs after each add, so the posted list ends up
                            // descending.
                            Collections.sort(frameItems, new Comparator<FrameItem>() {
                                public int compareById(FrameItem i, FrameItem j) {
                                    return j.mId - i.mId;
                                }

                                @Override
                                public int compare(FrameItem i, FrameItem j) {
                                    return compareById(i, j);
                                }
                            });
                        }
                        getFrames().postValue(frameItems);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    getLoading().postValue(false);
                }
            }
        });
    }

    /**
     * Turns a plist string such as "{0.1,0.2,0.8,0.9}" into four floats in that order. An empty or
     * null value gives null, and any count other than four gives (0, 0, 1, 1). A part that is not
     * a number throws NumberFormatException.
     */
    private FrameItem.BorderRectF parseRectF(String value) {
        FrameItem.BorderRectF result = null;
        if (!TextUtils.isEmpty(value)) {
            String raw = value.replace("{", "").replace("}", "");
            String[] numbers = raw.split(",");
            if (numbers == null || numbers.length != 4) {
                result = new FrameItem.BorderRectF(0, 0, 1, 1);
            } else {
                result = new FrameItem.BorderRectF(
                        Float.parseFloat(numbers[0]),
                        Float.parseFloat(numbers[1]),
                        Float.parseFloat(numbers[2]),
                        Float.parseFloat(numbers[3])
                );
            }
        }
        return result;
    }

    /**
     * Returns the value's Java form as a string, so numbers come back as their decimal text; a
     * missing key, a null dictionary or an empty key gives null.
     */
    private String getPlistString(NSDictionary dictionary, String key) {
        String result = null;
        if (dictionary != null && !TextUtils.isEmpty(key)) {
            NSObject value = dictionary.get(key);
            if (value != null) {
                result = value.toJavaObject().toString();
            }
        }
        return result;
    }
}
