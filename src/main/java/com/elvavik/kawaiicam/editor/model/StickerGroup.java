/*
 * Plain holder for one sticker group's id and name.
 */
package com.elvavik.kawaiicam.editor.model;

/**
 * 贴纸组
 */
public class StickerGroup {

    public String id;
    public String name;
}
