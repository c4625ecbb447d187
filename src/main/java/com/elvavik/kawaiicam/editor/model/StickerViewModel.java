/*
 * Loads the sticker catalogue from two asset plists on a background task and publishes it through
 * LiveData. loadStickers posts true to the loading flag, then publishes the group list. It posts
 * the hot sticker list only if at least one group was read, and null otherwise, before posting
 * false. Both loaders catch their own exceptions and return whatever they read before a failure,
 * so the loading flag is always cleared.
 */
package com.elvavik.kawaiicam.editor.model;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;

import com.elvavik.library.task.PriorityTask;
import com.elvavik.library.task.TaskExecutor;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 贴纸 model
 */
public class StickerViewModel extends AndroidViewModel {

    private MutableLiveData<List<StickerGroup>> groupsLiveData = null;
    private MutableLiveData<List<StickerItem>> stickersLiveData = null;
    private MutableLiveData<Boolean> loadingLiveData = null;

    public StickerViewModel(Application application) {
        super(application);
    }

    public MutableLiveData<List<StickerGroup>> getGroups() {
        if (groupsLiveData == null) {
            groupsLiveData = new MutableLiveData<>();
        }
        return groupsLiveData;
    }

    public MutableLiveData<List<StickerItem>> getStickers() {
        if (stickersLiveData == null) {
            stickersLiveData = new MutableLiveData<>();
        }
        return stickersLiveData;
    }

    public MutableLiveData<Boolean> getLoading() {
        if (loadingLiveData == null) {
            loadingLiveData = new MutableLiveData<>();
        }
        return loadingLiveData;
    }

    public void loadStickers() {
        getLoading().postValue(true);
        TaskExecutor.getInstance().execute(new PriorityTask("LoadStickerTask") {
            @Override
            public void doWork() {
                List<StickerGroup> groups = loadGroups();
                getGroups().postValue(groups);
                // No groups means no stickers are offered, even if the hot list file exists.
                if (groups == null || groups.isEmpty()) {
                    getStickers().postValue(null);
                } else {
                    List<StickerItem> stickers = loadHotStickers();
                    getStickers().postValue(stickers);
                }
                getLoading().postValue(false);
            }
        });
    }

    /**
     * The root must be an array of dictionaries each with "id" and "name". A missing key or wrong
     * type throws, is caught, and leaves only the groups read before it.
     */
    private List<StickerGroup> loadGroups() {
        List<StickerGroup> result = new ArrayList<>();
        try (InputStream in = getApplication().getAssets().open("StickerMaterial/StickerMaterial.plist")) {
            NSArray array = (NSArray) PropertyListParser.parse(in);
            if (array == null) {
                return result;
            }
            StickerGroup group;
            NSDictionary dict;
            for (int i = 0; i < array.count(); i++) {
                group = new StickerGroup();
                dict = (NSDictionary) array.objectAtIndex(i);
                group.id = dict.objectForKey("id").toJavaObject().toString();
                group.name = dict.objectForKey("name").toJavaObject().toString();
                result.add(group);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each array entry is a bare name turned into an asset path; "star" gives
     * "StickerMaterial/点缀/star.png". That path is what the fragment later opens and checks with
     * assetExists.
     */
    private List<StickerItem> loadHotStickers() {
        List<StickerItem> result = new ArrayList<>();
        try (InputStream in = getApplication().getAssets().open("StickerMaterial/hot_sticker.plist")) {
            NSArray array = (NSArray) PropertyListParser.parse(in);
            if (array == null) {
                return result;
            }
            StickerItem item;
            NSObject entry;
            for (int i = 0; i < array.count(); i++) {
                item = new StickerItem();
                entry = array.objectAtIndex(i);
                item.path = "StickerMaterial/点缀/" + entry.toJavaObject().toString() + ".png";
                result.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
