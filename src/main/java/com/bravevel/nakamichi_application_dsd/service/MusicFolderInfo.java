/*
 * Adds a folder's first and last track indexes and a track count to the inherited name and checked
 * flag. In the tests the end index is inclusive: a second folder holding tracks 3 and 4 of five
 * reports start 3 and end 4.
 */
package com.bravevel.nakamichi_application_dsd.service;

// 文件夹: 名称 (UTF-16BE), 首尾曲目序号, 已读曲目数
public class MusicFolderInfo extends Id3Info {
    private int trackStartIndex;
    private int trackEndIndex;
    private int trackNum;

    public int getTrackStartIndex() {
        return trackStartIndex;
    }

    public void setTrackStartIndex(int trackStartIndex) {
        this.trackStartIndex = trackStartIndex;
    }

    public int getTrackEndIndex() {
        return trackEndIndex;
    }

    public void setTrackEndIndex(int trackEndIndex) {
        this.trackEndIndex = trackEndIndex;
    }

    public void setTrackNum(int trackNum) {
        this.trackNum = trackNum;
    }
}
