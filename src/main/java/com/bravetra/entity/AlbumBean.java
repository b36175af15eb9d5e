/*
 * Plain holder of getters and setters that computes nothing: every display text is whatever a
 * caller set, and null until set.
 */
package com.bravetra.entity;

import java.io.File;

/**
 * One file of the album: the file, its display texts (name, size, date; a video's "mm:ss"
 * duration) and whether it is selected in edit mode.
 */
public class AlbumBean {

    /**
     * Null when built with the no-argument constructor, until setFile runs; ImageAdapter passes it
     * to Uri.fromFile on a tap.
     */
    private File file;
    private String name;
    private String sizeStr;
    private String createDate;
    /**
     * Stays null unless set, for example on an image, which has no duration.
     */
    private String videoDuration;
    /**
     * False by default, so a new bean starts unselected.
     */
    private boolean select;

    public AlbumBean() {
    }

    public AlbumBean(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSizeStr() {
        return sizeStr;
    }

    public void setSizeStr(String sizeStr) {
        this.sizeStr = sizeStr;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(String videoDuration) {
        this.videoDuration = videoDuration;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
