/*
 * Holds one sticker's asset path, which the sticker fragment loads and places.
 */
package com.elvavik.kawaiicam.editor.model;

public class StickerItem {

    public String path;
}
