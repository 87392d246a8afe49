/*
 * Adds the index of the folder that holds the track to the inherited name and checked flag.
 */
package com.bravevel.nakamichi_application_dsd.service;

// 曲目: 名称 (UTF-16BE) 与所在文件夹
public class MusicTrackInfo extends Id3Info {
    private int folderIndex;

    public int getFolderIndex() {
        return folderIndex;
    }

    public void setFolderIndex(int folderIndex) {
        this.folderIndex = folderIndex;
    }
}
