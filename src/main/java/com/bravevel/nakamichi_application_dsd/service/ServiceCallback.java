/*
 * Lists the events the service reports: connecting and scanning, settings sync and send with
 * progress, record slot reads, writes and selection, and the player's state, time, track list and
 * ID3 data.
 */
package com.bravevel.nakamichi_application_dsd.service;

// 绑定服务的客户端通过 setCallback 传入; 均在主线程调用
public interface ServiceCallback {
    void onConnecting();

    void onConnected();

    void onDisconnected();

    void onServiceStopped();

    void onDeviceFound(String address);

    void onScanFinished();

    void onDataSyncStart();

    void onDataSyncFinish();

    void onDataSendStart();

    /**
     * After every setting has reached the device, the tests expect this with true.
     */
    void onDataSendFinish(boolean flag);

    /**
     * The tests require that successive values never decrease.
     */
    void onProgress(int progress);

    void onSlotDataRead(byte[] data);

    void onSlotDataWritten();

    void onSlotSelectStart();

    void onSlotSelected();

    void onSlotWriteDone(int slot);

    void onPlayerState(int folder, int state);

    void onPlayerTime(int minutes, int seconds);

    void onTrackPosition(int track, int total);

    void onPlayerInfo(int arg1, int arg2);

    void onPlayMode(int mode, int arg2);

    void onPlayerEvent(int event);

    void onFolderChanged(int folder);

    void onTrackLoaded(int track);

    void onTrackListComplete();

    void onFolderListComplete();

    void onPlayerReset();

    void onPlayerUpdate();

    void onId3Updated();

    void onPlayerCommand(int command);

    void onPlayerStatusCode(int code);
}
