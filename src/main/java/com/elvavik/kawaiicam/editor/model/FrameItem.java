/*
 * Holds one frame's settings as given in its plist: its name and thumbnail, a background colour, a
 * foreground image, and where the photo and the foreground sit.
 */
package com.elvavik.kawaiicam.editor.model;

/**
 * One frame read from assets/frame/<id>/<id>.plist by FrameViewModel.
 */
public class FrameItem {

    public int mId;
    public String mPlistConfigPath;
    public String mThumbnail;
    public String mName;
    public String mBackgroundColor;
    public String mForegroundImagePath;
    public BorderRectF mPhotoRectF;
    public BorderRectF mForegroundRectF;

    /**
     * A plist rect "{x,y,w,h}".
     */
    public static class BorderRectF {
        /**
         * x and y are the first two numbers of the plist rect, and width and height are the last
         * two.
         */
        public float x;
        public float y;
        public float width;
        public float height;

        public BorderRectF(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }
}
