/*
 * One image folder, holding its absolute path, its display name and its ordered image paths;
 * AlbumLoader fills it and both adapters read it.
 */
package com.elvavik.kawaiicam.album;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlbumBean implements Serializable {

    private String mDirPath;
    private String mDirName;
    private List<String> mPics = new ArrayList<>();

    public String getDirPath() {
        return mDirPath;
    }

    public void setDirPath(String dirPath) {
        mDirPath = dirPath;
    }

    public String getDirName() {
        return mDirName;
    }

    public void setDirName(String dirName) {
        mDirName = dirName;
    }

    /**
     * Does nothing once setPics has replaced the list with null.
     */
    public void addPic(String path) {
        if (mPics != null) {
            mPics.add(path);
        }
    }


    public List<String> getPics() {
        return mPics;
    }

    public void setPics(List<String> pics) {
        this.mPics = pics;
    }
}
