/*
 * Runs a bound Android service that links to one Bluetooth LE peripheral through a write
 * characteristic and a notify characteristic. It mirrors up to 4096 16-bit register values, eight
 * 14-byte slot records and a music folder and track listing. Public request methods only set
 * pending flags. A background WriteThread wakes every 50 ms, turns those flags into framed packets
 * (0x80 header, length, command, payload, CRC) and resends each one until a reply clears it or its
 * attempts run out. Notifications arrive on the GATT callback thread, are reassembled and checked,
 * and clear flags or fill the mirror. Every outcome reaches the ServiceCallback as a Handler
 * message.
 */
package com.bravevel.nakamichi_application_dsd.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lib.common.app.protocol.MusicCommands;
import lib.common.app.protocol.SlotIds;
import lib.common.app.util.AppLog;

public class BTService extends Service {
    private final static String TAG = "BTService";
    /**
     * Looked up by initCharacteristics; the peripheral must expose this service with both
     * characteristics below, or the connection is reported as closed.
     */
    private static UUID SERVICE_UUID = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    private static UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    private static UUID READ_CHARACTERISTIC_UUID = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    /**
     * Descriptor on the notify characteristic that enableNotification writes with
     * ENABLE_NOTIFICATION_VALUE; without it the peripheral is not asked to send notifications.
     */
    private static UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothDevice remoteDevice = null;
    private BluetoothGatt gatt = null;
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private BluetoothGattCharacteristic readCharacteristic = null;
    private boolean serviceRunning;
    /**
     * Holds BluetoothProfile state constants; sendFrame and onCharacteristicData do nothing unless
     * it is STATE_CONNECTED, and connectTimeoutRunnable acts only while it is STATE_CONNECTING.
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    private String deviceAddress;
    /**
     * Number of bytes of the latest notification copied into readBuffer, capped at the buffer's
     * 512 bytes.
     */
    private int receivedCount = 0;
    private int payloadLength = 0;
    /**
     * Receive-side frame parser state, kept across notifications so that a frame split over
     * several notifications is still assembled: cmdCollecting turns true after a 0x80 header byte,
     * cmdIndex is the position of the last stored byte, and cmdLength is the length byte taken
     * from position 1.
     */
    private boolean cmdCollecting = false;
    private int cmdIndex = 0;
    private int cmdLength = 0;
    /**
     * Number of data slots that the send, read, progress and reset loops scan; setSlotCounts
     * changes it, and it must not exceed the 4096 entries of dataSlots.
     */
    private int dataCount = 4096;
    /**
     * Slot indexes where the next write batch and the next read batch start, so a long pending
     * list goes out in rotating batches instead of always restarting at slot 0.
     */
    private int dataCursor = 0;
    private int readCursor = 0;
    private boolean connected;
    private boolean scanning = false;
    /**
     * Raised on every disconnect callback and reset only by connect; the third disconnect stops
     * retrying and reports the device closed.
     */
    private int reconnectCount;
    /**
     * Eleven entries; getControlSlot maps any index of 10 or more to the last one.
     */
    private ControlSlot[] controlSlots;
    /**
     * Register mirror indexed by the zero-based address used on the wire; the public slot methods
     * take one-based ids and subtract one.
     */
    private DataSlot[] dataSlots;
    /**
     * Eight records, each with 14 data bytes, read, write and select flags and an attempt counter,
     * exchanged with commands 4, 16, 17 and 1.
     */
    private SlotState[] slotStates;
    /**
     * Scratch copy of the 14 bytes from a command 4 reply before they are handed to
     * SlotState.setData.
     */
    private byte[] slotAddressBuffer;
    //扫描到的设备列表
    private ArrayList<BluetoothDevice> scannedDevices;
    //蓝牙命令接收回调函数
    private ServiceCallback musicCallback;
    private LocalBinder localBinder;
    /**
     * Filled by the folder listing, with each folder stored at its own folder index; trackInfos
     * gets one entry per track once the last folder is known.
     */
    public ArrayList<MusicFolderInfo> folderInfos;
    public ArrayList<MusicTrackInfo> trackInfos;
    private MusicFolderInfo tempFolderInfo;
    private MusicTrackInfo tempTrackInfo;
    private Id3Info id3TypeInfo;
    private Id3Info id3TitleInfo;
    private Id3Info id3ArtistInfo;
    private Id3Info id3AlbumInfo;
    /**
     * Up to five three-byte sub-commands; sendCommandBuffer packs every one marked valid into a
     * single frame and clears its valid flag.
     */
    private CommandBase[] musicCommands;
    /**
     * frameBuffer assembles inner music frames of up to 140 bytes; readBuffer holds the raw
     * notification, sendBuffer the outgoing frame and commandBuffer the outer frame being parsed.
     */
    private byte[] frameBuffer;
    private byte[] readBuffer;
    private byte[] sendBuffer;
    private byte[] commandBuffer;
    private WriteThread writeThread;
    /**
     * A device can be reported many times during one scan; the contains check passes each device
     * to the client only once, as message 100 with its address.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (!scannedDevices.contains(device)) {
                scannedDevices.add(device);
                AppLog.debug(TAG, device.getName() + "     RSSI: " + rssi + "dB\n" + device.getAddress());
                sendStringMessage(100, device.getAddress());
            }
        }
    };
    /**
     * Posted by startBTDiscovery to end the scan after 5 seconds and send message 101;
     * stopBTDiscovery removes it when a scan is stopped earlier.
     */
    private Runnable discoveryTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            AppLog.debug(TAG, "doBTDiscovery finish!!!");
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
            sendMessage(101);
        }
    };
    /**
     * Latest values from status frames plus the listing cursors: folderIndex is the next folder to
     * request, trackCounter the next track expected, trackMax the total track count, and
     * musicPlayerMode is 0 while folders are listed and 1 while tracks are listed.
     */
    private int statusTrackId, statusValue, statusFolder, statusIndex, trackIntTotal, lastKeyCode, lastValue, cmdType, customId, trackMax, lastFolderId, trackCounter, folderIndex, musicPlayerMode, readSlot;
    /**
     * Slot targeted by the last sendSlotWriteData; replies 16 and 17 carry no slot number, so this
     * is the slot they acknowledge.
     */
    private int pendingSlotIndex;
    private boolean requestFlag;
    /**
     * timedSync is true while a startSync read runs and reports progress; syncMode selects block
     * reads with command 97 instead of the address-list reads of command 6.
     */
    private boolean timedSync, syncMode;
    /**
     * Number of 150 ms timer ticks to wait before reads start after startSync(false);
     * processReadTick sends nothing while it is above zero.
     */
    private int syncTimeout;
    /**
     * syncIndex is the next slot a block read asks for, syncRetry counts unanswered block requests
     * and syncStep counts ticks between requests.
     */
    private int syncIndex, syncRetry, syncStep;
    /**
     * slotLimit is how many slots startSync reads; pollSlot and aliveSlot are one-based slot ids
     * used by the keep-alive timer and must be set before the threads start.
     */
    private int slotLimit, pollSlot, aliveSlot;
    /**
     * Posted 5 seconds after each connect attempt; unless service discovery removed it first, a
     * connection still pending at that point is reported closed.
     */
    private Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (connectionState == BluetoothProfile.STATE_CONNECTING) {
                AppLog.debug(TAG, "TimeoutRunnable Disconnected!");
                sendMessage(2);  // 超时未收到回连服务
            }
        }
    };
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            super.onConnectionStateChange(g, status, newState);
            // 连接状态发生变化
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = newState;
                AppLog.debug(TAG, "Connected to GATT server.");
                // Calls discoverServices on the gatt field stored by connectDevice; the logged
                // boolean only shows whether discovery was started.
                AppLog.debug(TAG, "Attempting to start service discovery:" + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {  // 连接断开
                connectionState = newState;
                // The first two drops close the GATT object and reconnect after one second;
                // disconnectGatt leaves gatt null, so connectDevice makes a fresh connectGatt
                // call. The third drop reports the device closed.
                reconnectCount++;
                if (reconnectCount >= 3) {
                    sendMessage(2);
                } else {
                    disconnectGatt();
                    // The timeout of the failed attempt is removed so it cannot fire later;
                    // connectDevice posts a new one for the retry.
                    handler.removeCallbacks(connectTimeoutRunnable);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectDevice();
                        }
                    }, 1000);
                }
                AppLog.debug(TAG, "Disconnected from GATT server.");
            } else {
                return;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            super.onServicesDiscovered(g, status);
            String logMessage;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Message 12 runs startThreads on the handler thread, so the write thread starts
                // only after both characteristics are found and notifications are requested.
                if (initCharacteristics()) {
                    handler.removeCallbacks(connectTimeoutRunnable);
                    sendMessage(12);
                    logMessage = "onServicesDiscovered Success";
                } else {
                    sendMessage(2);
                    logMessage = "initCharacteristic Fail!";
                }
            } else {
                sendMessage(2);
                logMessage = "onServicesDiscovered received: " + status;
            }
            AppLog.debug(TAG, logMessage);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        //BLE设备端向手机端，主动发送消息，
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Every notification value is fed to the receive parser, which keeps its state between
            // calls.
            onCharacteristicData(characteristic.getValue());

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Failures are only logged here; sendFrame has already waited for the write to be
            // accepted, and resending is left to the pending flags that only a reply clears.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                switch (status) {
                    case BluetoothGatt.GATT_FAILURE:
                        AppLog.debug(TAG, "Gatt Write Fail!");
                        break;
                    case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                        AppLog.debug(TAG, "Gatt Write Not Permitted!");
                        break;
                }
            }
        }
    };

    /**
     * Allocates every buffer and slot object once, so later code indexes them without null checks;
     * the binder and the scan list are created in onCreate instead.
     */
    public BTService() {
        AppLog.debug(TAG, "BTService Constructor");
        serviceRunning = false;
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        dataCount = 4096;
        controlSlots = new ControlSlot[11];
        for (int i = 0; i < 11; i++) {
            controlSlots[i] = new ControlSlot();
        }
        // With the default dataCount of 4096 the scan loops cover every entry.
        dataSlots = new DataSlot[4096];
        for (int i = 0; i < 4096; i++) {
            dataSlots[i] = new DataSlot();
        }
        slotStates = new SlotState[8];
        for (int i = 0; i < 8; i++) {
            slotStates[i] = new SlotState();
        }
        slotAddressBuffer = new byte[14];
        folderInfos = new ArrayList<>();
        trackInfos = new ArrayList<>();
        tempFolderInfo = new MusicFolderInfo();
        tempTrackInfo = new MusicTrackInfo();
        id3TypeInfo = new Id3Info();
        id3TitleInfo = new Id3Info();
        id3ArtistInfo = new Id3Info();
        id3AlbumInfo = new Id3Info();
        musicCommands = new CommandBase[5];
        for (int i = 0; i < 5; i++) {
            musicCommands[i] = new CommandBase();
        }
        frameBuffer = new byte[140];
        readBuffer = new byte[512];
        sendBuffer = new byte[512];
        commandBuffer = new byte[512];
        ackCode = 0;
        readSlot = 0;
        pendingSlotIndex = 0;
        slotRequestIndex = 0;
    }

    /**
     * Drops both characteristics so sendFrame stops writing, calls disconnect only while a link
     * exists or is being made, and always closes and clears a GATT object, so the next
     * connectDevice starts a new connection.
     */
    private void disconnectGatt() {
        if (writeCharacteristic != null) {
            writeCharacteristic = null;
        }
        if (readCharacteristic != null) {
            readCharacteristic = null;
        }
        if (gatt != null) {
            if (connectionState == BluetoothProfile.STATE_CONNECTING ||
                    connectionState == BluetoothProfile.STATE_CONNECTED)
                gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        AppLog.debug(TAG, "设备关闭!");
    }

    /**
     * Completes the frame a caller built in sendBuffer from index 3: byte 0 gets the 0x80 header,
     * byte 1 length-2 and byte 2 the command, then the CRC of the first length-2 bytes is stored
     * high byte first at sendIndex. Callers must leave sendIndex at length-2. Example: a read of
     * two slots puts four address bytes at 3 to 6, leaving sendIndex 7 with length 9, so the CRC
     * fills bytes 7 and 8.
     */
    private void sendFrame(int length, int command) {
        byte[] val;
        sendBuffer[0] = -128;
        sendBuffer[1] = (byte) (length - 2);
        sendBuffer[2] = (byte) command;
        int crc16 = Crc16.compute(sendBuffer, (length - 2));
        sendBuffer[sendIndex++] = (byte) (crc16 >> 8);
        sendBuffer[sendIndex++] = (byte) crc16;
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic characteristic = writeCharacteristic;
        // While disconnected, or before initCharacteristics has found the write characteristic,
        // the frame is dropped without retry.
        if (connectionState == BluetoothProfile.STATE_CONNECTED && characteristic != null && g != null) {
            val = new byte[length];
            // Only the first length bytes of the shared buffer are sent.
            System.arraycopy(sendBuffer, 0, val, 0, length);
            characteristic.setValue(val);
            // 上一帧未写完时写入被拒绝, 等它写完再写
            while (!g.writeCharacteristic(characteristic) && threadRunning
                    && connectionState == BluetoothProfile.STATE_CONNECTED) {
                // The loop blocks the caller, normally the write thread, until the write is
                // accepted, the threads stop or the link drops, polling every 5 ms.
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends message 0, then makes a new connectGatt call without auto-connect when no GATT object
     * exists, or reconnects and rediscovers services on an existing one. No object with a state
     * other than disconnected is reported as closed. Requires deviceAddress from connect.
     */
    private void connectDevice() {
        sendMessage(0);
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        remoteDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
        bluetoothAdapter.cancelDiscovery();  // 取消扫描
        if (gatt == null && connectionState == BluetoothProfile.STATE_DISCONNECTED) {
            AppLog.debug(TAG, "try to connect with connectGatt");
            gatt = remoteDevice.connectGatt(this, false, gattCallback);
        } else if (gatt != null) {
            AppLog.debug(TAG, "try to re-connect with connectGatt");
            //Connects to the GATT server hosted on the Bluetooth LE device.
            gatt.connect();
            gatt.discoverServices();
        } else {
            AppLog.debug(TAG, "status error!");
            sendMessage(2);
            return;
        }
        // The state turns to connecting only after a connection call was made; the 5-second
        // timeout reads it.
        connectionState = BluetoothProfile.STATE_CONNECTING;
        handler.postDelayed(connectTimeoutRunnable, 5000);
    }

    /**
     * Resets the parser, keep-alive, sync and transfer flags before the write thread reads them,
     * and starts a thread only if none is alive, so a repeated message 12 never creates a second
     * writer.
     */
    private void startThreads() {
        connected = false;
        serviceRunning = true;
        cmdCollecting = false;
        cmdLength = 0;
        cmdIndex = 0;
        threadRunning = true;
        sleepUnits = 5;
        subTick = 0;
        // The keep-alive handshake starts enabled: checkAliveTimeout first polls the alive slot,
        // then asks for the custom id.
        aliveEnabled = true;
        aliveCounter = 0;
        aliveAckSeen = false;
        aliveTimerOn = true;
        aliveTimer = 13;
        resetRequest = false;
        timedSync = false;
        syncMode = false;
        slotBusy = false;
        dataSendPending = false;
        cursorActive = false;
        slotRequestMode = false;
        processing = true;
        resetMusicPlayerAllParams();
        if (writeThread == null || !writeThread.isAlive()) {
            writeThread = new WriteThread();
            writeThread.start();
        }
    }

    /**
     * Clearing threadRunning ends the write loop after its current cycle and the join waits for
     * it, so the pending flags are cleared only once nothing is sending from them.
     */
    private void stopThreads() {
        aliveTimerOn = false;
        threadRunning = false;
        try {
            writeThread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
        resetDataFlags();
        resetCommandFlags();
        resetMusicPlayerAllParams();
        processing = false;
    }

    public void setAliveSlot(int aliveSlot) {
        this.aliveSlot = aliveSlot;
    }

    /**
     * Resets the retry count so this address gets three attempts before a drop is reported.
     */
    public void connect(String deviceAddress) {
        this.deviceAddress = deviceAddress;
        reconnectCount = 0;
        connectDevice();
    }

    public void setCallback(ServiceCallback musicCallback) {
        this.musicCallback = musicCallback;
    }

    /**
     * Can run more than once, since stopThreads only runs while serviceRunning is true. It removes
     * every posted message and runnable, including retries and timeouts, then calls
     * onServiceStopped, so a callback must have been set.
     */
    public void stopService() {
        AppLog.debug(TAG, "btStopService");
        connected = false;
        if (serviceRunning) {
            serviceRunning = false;
            stopThreads();
        }
        stopBTDiscovery();
        disconnectGatt();
        handler.removeCallbacksAndMessages(null);
        musicCallback.onServiceStopped();
    }

    /**
     * Flags a zero-based record, below 8, for a select frame with command 1; setting slotCounter
     * to 3 makes the next 150 ms tick send it instead of waiting for the 450 ms slot cycle.
     */
    public void startSlotSelect(int slotIndex) {
        if (serviceRunning) {
            slotBusy = true;
            slotStates[slotIndex].setSelectPending(true);
            slotCounter = 3;
            sendMessage(7);
        }
    }

    public void setCustomId(int customId) {
        this.customId = customId;
    }

    /**
     * Marks the start of a bulk write: processDataTransfer reports progress with message 13 and
     * sends message 11 once no slot has a write pending. The slots must already be flagged, for
     * example by setSlotValue.
     */
    public synchronized void startDataSend(boolean flag) {
        if (serviceRunning) {
            progressTick = 0;
            dataSendPending = true;
            requestFlag = flag;
            sendMessage(10);
        }
    }

    /**
     * Runs every 150 ms. A set resetRequest sends one six-byte frame, command 240, carrying
     * ackCode; while timedSync is on, syncTimeout counts down to zero, which lets processReadTick
     * start reading.
     */
    private void tickTimers() {
        if (resetRequest) {
            resetRequest = false;
            sendIndex = 3;
            sendBuffer[sendIndex++] = (byte) ackCode;
            sendFrame(6, 240);
        }
        if (timedSync) {
            if (syncTimeout > 0) {
                syncTimeout--;
            }
        }
    }

    /**
     * Keep-alive handshake at 150 ms per call: on counts 2, 4, 6 and 8 it queues a read of the
     * alive slot, on even counts from 10 to 28 it sends command 0 with one zero byte, and at 30,
     * about 4.5 seconds, it reports the device closed. A command 0 reply ends it by clearing
     * aliveEnabled.
     */
    private void checkAliveTimeout() {
        if (aliveEnabled) {
            aliveCounter++;
            if (aliveCounter >= 30) {
                aliveCounter = 0;
                aliveEnabled = false;
                sendMessage(2);
            } else if (aliveCounter % 2 == 0) {
                if (aliveCounter < 10) {
                    AppLog.debug(TAG, "setDataIn-IDC_System_Alive");
                    dataSlots[aliveSlot - 1].setReadPending(true);
                } else {
                    AppLog.debug(TAG, "checkCustomID");
                    payloadLength = 6;
                    sendIndex = 3;
                    sendBuffer[sendIndex++] = 0;
                    sendFrame(payloadLength, 0);
                }
            }
        }
    }

    /**
     * One-based id; the address goes out in the next command 6 batch and the reply stores the
     * value.
     */
    public void requestSlotRead(int slotId) {
        if (serviceRunning) {
            dataSlots[slotId - 1].setReadPending(true);
        }
    }

    //设置定时alive
    private void tickAlive() {
        if (aliveTimerOn) {
            if (aliveTimer > 0) {
                --aliveTimer;
                if (aliveTimer == 12 || aliveTimer == 6) {
                    dataSlots[pollSlot - 1].setReadPending(true);
                }
            } else {
                aliveTimer = 13;
                setSlotFlag(aliveSlot, 2);
                dataSlots[aliveSlot - 1].setWritePending(true);
            }
        } else {
            aliveTimer = 13;
        }
    }

    /**
     * Only slots below dataCount are checked, both here and in allDataSent.
     */
    private boolean allReadDone() {
        for (int i = 0; i < dataCount; i++) {
            if (dataSlots[i].isReadPending()) {
                return false;
            }
        }
        return true;
    }

    private boolean allDataSent() {
        for (int i = 0; i < dataCount; i++) {
            if (dataSlots[i].isWritePending()) {
                return false;
            }
        }
        return true;
    }

    private synchronized void resetDataFlags() {
        for (int i = 0; i < dataCount; i++) {
            dataSlots[i].setWritePending(false);
            dataSlots[i].setReadPending(false);
            dataSlots[i].resetAttempts();
        }
    }

    private synchronized void resetCommandFlags() {
        for (int i = 0; i < 8; i++) {
            slotStates[i].setWritePending(false);
            slotStates[i].setReadPending(false);
            slotStates[i].setSelectPending(false);
            slotStates[i].resetAttempts();
        }
    }

    /**
     * Percentage, truncated, of scanned slots with no write pending; with dataCount 200 and 50
     * slots still pending it returns 75.
     */
    private int getDataProgress() {
        int dataProgress = 0;
        for (int i = 0; i < dataCount; i++) {
            if (!dataSlots[i].isWritePending()) {
                dataProgress++;
            }
        }
        return (int) (((double) dataProgress / dataCount) * 100.0d);
    }

    /**
     * Same count as getDataProgress but for read flags; it reaches 100 exactly when allReadDone is
     * true.
     */
    private int getReadProgress() {
        int countRead = 0;
        for (int i = 0; i < dataCount; i++) {
            if (!dataSlots[i].isReadPending()) {
                countRead++;
            }
        }
        return (int) (((double) countRead / dataCount) * 100.0d);
    }

    //查看服务包含的特征
    private void logServices(List<BluetoothGattService> gattServices) {
        //服务遍历
        for (BluetoothGattService gattService : gattServices) {
            String serviceUuid = gattService.getUuid().toString();
            AppLog.debug(TAG, "Service ID: " + gattService.getInstanceId() + " String: " + serviceUuid);
            //读取特征
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                String characteristicUuid = gattCharacteristic.getUuid().toString();
                AppLog.debug(TAG, "Characteristic ID: " + gattCharacteristic.getInstanceId() + " String: " + characteristicUuid);
            }
        }
    }

    /**
     * All the message helpers post to the handler, so client callbacks run on the handler's thread
     * even when called from the GATT or write thread.
     */
    private synchronized void sendMessage(int message) {
        Message msg = Message.obtain();
        msg.what = message;
        handler.sendMessage(msg);
    }

    private synchronized void sendMessageWithArg(int message, int arg1) {
        Message msg = Message.obtain();
        msg.what = message;
        msg.arg1 = arg1;
        handler.sendMessage(msg);
    }

    private synchronized void sendMessageWithArgs(int message, int arg1, int arg2) {
        Message msg = Message.obtain();
        msg.what = message;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        handler.sendMessage(msg);
    }

    private synchronized void sendStringMessage(int message, String s) {
        Message msg = Message.obtain();
        msg.what = message;
        msg.obj = s;
        handler.sendMessage(msg);
    }

    private synchronized void sendBytesMessage(int message, byte[] data) {
        Message msg = Message.obtain();
        msg.what = message;
        msg.obj = data;
        handler.sendMessage(msg);
    }

    /**
     * Returns true only when the expected service holds both characteristics, and then requests
     * notifications on the read characteristic. The characteristics stay in fields for sendFrame
     * until disconnectGatt clears them.
     */
    private boolean initCharacteristics() {
        List<BluetoothGattService> gattServices = gatt.getServices();
        AppLog.debug(TAG, gattServices.toString());
        logServices(gattServices);
        BluetoothGattService gattService = gatt.getService(SERVICE_UUID);
        if (gattService != null) {
            //读取写入特征值，notify特征
            writeCharacteristic = gattService.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
            readCharacteristic = gattService.getCharacteristic(READ_CHARACTERISTIC_UUID);
        }
        if (writeCharacteristic == null || readCharacteristic == null) {
            return false;
        } else {
            AppLog.debug(TAG, "writeCharacteristic UUID: " + writeCharacteristic.getUuid());
            AppLog.debug(TAG, "readCharacteristic UUID: " + readCharacteristic.getUuid());
            enableNotification(readCharacteristic, true);
            return true;
        }
    }

    /**
     * Two steps are needed: setCharacteristicNotification routes notifications to gattCallback
     * locally, and writing the client configuration descriptor asks the peripheral to send them. A
     * missing descriptor is reported as device closed.
     */
    private void enableNotification(BluetoothGattCharacteristic characteristic,
                                    boolean enabled) {
        boolean isEnableNotification = gatt.setCharacteristicNotification(characteristic, enabled);
        if (isEnableNotification) {
            AppLog.debug(TAG, "设置通知成功！");
        } else {
            AppLog.debug(TAG, "设置通知失败！");
        }
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        AppLog.debug(TAG, "descriptor: " + clientConfig);
        if (clientConfig != null) {
            AppLog.debug(TAG, "write descriptor: " + clientConfig.getUuid().toString());
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(clientConfig);
        } else {
            sendMessage(2);  // UUID未对应
        }
    }

    /**
     * Ignored unless connected; bytes past 512 are dropped before parsing.
     */
    private void onCharacteristicData(byte[] values) {
        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            receivedCount = Math.min(values.length, readBuffer.length);
            if (receivedCount > 0) {
                AppLog.debug(TAG, String.format("revCount: %02d  ", receivedCount) + bytesToHex(values));
                System.arraycopy(values, 0, readBuffer, 0, receivedCount);
                // 协议解析
                parseReceivedBuffer();
            }
        }
    }

    /**
     * Used only for logging; each byte becomes two hex digits and a space.
     */
    private String bytesToHex(byte[] bytes) {
        String buffer = "buffer: ";
        for (int i = 0; i < bytes.length; i++) {
            buffer += String.format("%02X ", bytes[i]);
        }
        return buffer;
    }

    /**
     * Dispatches a frame that passed its CRC on the command byte at index 2; the length byte is in
     * cmdLength and the payload starts at index 3. Most cases clear the pending flag the request
     * set, reset its attempt counter and post the result to the client.
     */
    private void handleReceivedFrame() {
        int i;
        int slotIndex;
        switch (commandBuffer[2]) {
            case 0:
                // Reply to the custom-id check: the big-endian id must equal customId and no alive
                // value of 1 or 3 may have been seen, otherwise the device is reported closed.
                // Either way the keep-alive handshake ends.
                int receivedId = (commandBuffer[3] & 255) << 8 | (commandBuffer[4] & 255);
                if (receivedId != customId || aliveAckSeen) {
                    sendMessage(2);
                } else {
                    sendMessage(1);
                }
                aliveEnabled = false;
                aliveCounter = 0;
                return;
            case 1:
                // The slot byte is one-based; the reply counts only for the slot sendSlotSelect
                // last asked for, and only while its select flag is still set.
                slotIndex = commandBuffer[3] - 1;
                if (slotIndex == slotRequestIndex && slotStates[slotIndex].isSelectPending()) {
                    slotStates[slotIndex].setSelectPending(false);
                    slotStates[slotIndex].resetAttempts();
                    sendMessage(8);
                    slotBusy = false;
                    return;
                }
                return;
            // Write acknowledgements come as four-byte groups of address and value, both
            // big-endian. A slot leaves the pending state only if the echoed value equals its
            // current value, so a value changed after sending stays pending and is sent again.
            // Example: bytes 00 05 00 02 clear slot index 5 only if it still holds 2.
            case 3:
                i = 3;
                while (i < cmdLength) {
                    slotIndex = (commandBuffer[i] & 255) << 8 | (commandBuffer[i + 1] & 255);
                    if (slotIndex < dataSlots.length) {
                        if (((commandBuffer[i + 2] & 255) << 8 | (commandBuffer[i + 3] & 255)) == dataSlots[slotIndex].getValue()) {
                            dataSlots[slotIndex].setWritePending(false);
                        }
                        dataSlots[slotIndex].resetAttempts();
                    }
                    i += 4;
                }
                return;
            case 4:
                slotIndex = commandBuffer[3] - 1;
                // Slot numbers outside 1 to 8 are ignored.
                if (slotIndex < 0 || slotIndex >= slotStates.length) {
                    return;
                }

                // Copies the 14 record bytes that follow the slot number, from index 4.
                for (i = 0; i < 14; i++) {
                    slotAddressBuffer[i] = commandBuffer[i + 4];
                }
                slotStates[slotIndex].setData(slotAddressBuffer);
                slotStates[slotIndex].setReadPending(false);
                slotStates[slotIndex].resetAttempts();

                readSlot = slotIndex;
                sendBytesMessage(5, slotStates[readSlot].getData());
                // slotBusy stays set until every record read has been answered.
                if (!allSlotReadsDone()) {
                    return;
                }
                slotBusy = false;
                return;
            // Read replies: four-byte groups of address and value. During the handshake, a value
            // of 1 or 3 for the alive slot sets aliveAckSeen, which makes the later custom-id
            // reply fail.
            case 6:
                i = 3;
                while (i < cmdLength) {
                    slotIndex = (commandBuffer[i] & 255) << 8 | (commandBuffer[i + 1] & 255);
                    int value = (commandBuffer[i + 2] & 255) << 8 | (commandBuffer[i + 3] & 255);
                    if (slotIndex == aliveSlot - 1 && aliveEnabled) {
                        AppLog.debug(TAG, "btAliveAddr return: "  + value);
                        if (value == 1 || value == 3) {
                            aliveAckSeen = true;
                        }
                    }
                    // Addresses past the array are skipped, and the loop still advances by four.
                    if (slotIndex < dataSlots.length) {
                        dataSlots[slotIndex].setValue(value);
                        dataSlots[slotIndex].setReadPending(false);
                        dataSlots[slotIndex].resetAttempts();
                    }
                    i += 4;
                }
                return;
            // Commands 16 and 17 acknowledge sendSlotRequests; the target comes from
            // pendingSlotIndex, not from the reply.
            case 16:
                slotIndex = pendingSlotIndex;
                slotStates[slotIndex].setWritePending(false);
                slotStates[slotIndex].resetAttempts();
                sendMessage(6);
                slotBusy = false;
                return;
            case 17:
                slotIndex = pendingSlotIndex;
                slotStates[slotIndex].setWritePending(false);
                slotStates[slotIndex].resetAttempts();
                sendMessageWithArg(9, slotIndex);
                slotBusy = false;
                slotRequestMode = false;
                return;
            // A block-write acknowledgement has exactly five bytes before the CRC: it names the
            // first of six slots, and all six leave the write-pending state. Start addresses
            // closer than six to the end of the array are ignored.
            case 49:
                if (cmdLength == 5) {
                    slotIndex = ((commandBuffer[3] & 255) << 8) | (commandBuffer[4] & 255);
                    if (slotIndex + 6 > dataSlots.length) {
                        return;
                    }
                    for (i = 0; i < 6; i++) {
                        dataSlots[slotIndex + i].setWritePending(false);
                        dataSlots[slotIndex + i].resetAttempts();
                    }
                    return;
                }
                return;
            // Block-read reply for the request sent with syncIndex: values are big-endian pairs
            // from index 5, capped so none lands at or beyond slotLimit. Example: cmdLength 25
            // gives 10 values; with slotLimit 100 and syncIndex 95 only 5 are stored and syncIndex
            // reaches 100, ending sync mode.
            case 97:
                slotIndex = ((commandBuffer[3] & 255) << 8) | (commandBuffer[4] & 255);
                if (slotIndex == syncIndex) {
                    int count = (cmdLength - 5) / 2;
                    if (count - (slotLimit - syncIndex) >= 0) {
                        count = slotLimit - syncIndex;
                    }
                    for (i = 0; i < count; i++) {
                        int value = ((commandBuffer[(i * 2) + 5] & 255) << 8) | (commandBuffer[(i * 2) + 6] & 255);
                        dataSlots[i + slotIndex].setValue(value);
                        dataSlots[i + slotIndex].setReadPending(false);
                        dataSlots[i + slotIndex].resetAttempts();
                    }
                    syncIndex += count;
                    if (slotLimit == syncIndex) {
                        syncMode = false;
                        syncIndex = 0;
                    }
                    syncRetry = 0;
                    // syncStep 7 makes the next read tick ask for the following block at once
                    // instead of waiting eight ticks.
                    syncStep = 7;
                    return;
                }
                return;
            // Command 115 carries player status; command 117 carries inner music-frame bytes from
            // index 3 to the end of the payload.
            case 113:
                handleEmptyCommand();
                return;
            case 115:
                handleStatusFrame();
                return;
            case 117:
                parseMusicBytes(3, cmdLength - 3);
                return;
            default:
                return;
        }
    }

    //处理接受到的数据
    private void parseReceivedBuffer() {
        int i;
        byte receivedValue;
        int crc16;
        for (i = 0; i < receivedCount; i++) {
            receivedValue = readBuffer[i];
            if (cmdCollecting) {
                cmdIndex++;
                // An overlong frame drops back to idle instead of writing past the buffer.
                if (cmdIndex >= commandBuffer.length) {
                    cmdIndex = 0;
                    cmdCollecting = false;
                }
                commandBuffer[cmdIndex] = receivedValue;
                if (cmdIndex == 1) {
                    cmdLength = receivedValue & 255;
                }
                // Until byte 1 arrives cmdLength is 0, so the end check cannot fire early.
                if (cmdLength > 0 && cmdIndex == (cmdLength + 2) - 1) {
                    crc16 = Crc16.compute(commandBuffer, cmdLength);
                    if (crc16 == (((commandBuffer[cmdIndex - 1] & 255) << 8) | (commandBuffer[cmdIndex] & 255))) {
                        handleReceivedFrame();
                    }
                    cmdIndex = 0;
                    cmdCollecting = false;
                }
            } else if (cmdIndex == 0 && receivedValue == -128) {
                cmdCollecting = true;
                cmdLength = 0;
                commandBuffer[cmdIndex] = receivedValue;
            }
        }
    }

    //@异步发送消息
    private class WriteThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (threadRunning) {
                runWriteCycle();
                try {
                    Thread.sleep(sleepUnits * 10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            AppLog.debug(TAG, "WriteThread Over!");
        }
    }

    //handler接受消息
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 连接中（0） 连接成功（1） 设备关闭（2）
                case 0:
                case 1:
                case 2:
                    handleConnectionState(msg.what);
                    break;
                case 3:
                    musicCallback.onDataSyncStart();
                    break;
                case 4:
                    musicCallback.onDataSyncFinish();
                    break;
                case 5:
                    musicCallback.onSlotDataRead((byte[]) msg.obj);
                    break;
                case 6:
                    musicCallback.onSlotDataWritten();
                    break;
                case 7:
                    musicCallback.onSlotSelectStart();
                    break;
                case 8:
                    musicCallback.onSlotSelected();
                    break;
                case 9:
                    musicCallback.onSlotWriteDone(msg.arg1);
                    break;
                case 10:
                    musicCallback.onDataSendStart();
                    break;
                case 11:
                    // requestFlag is read when the message is handled, so it reflects the latest
                    // startDataSend call.
                    musicCallback.onDataSendFinish(requestFlag);
                    break;
                case 12:
                    // Starting here keeps the flag setup and thread start on the handler thread
                    // rather than the GATT callback thread.
                    startThreads();
                    break;
                case 13:
                    musicCallback.onProgress(msg.arg1);
                    break;
                case 14:
                    musicCallback.onPlayerState(msg.arg1, msg.arg2);
                    break;
                case 15:
                    musicCallback.onPlayerTime(msg.arg1, msg.arg2);
                    break;
                case 16:
                    musicCallback.onTrackPosition(msg.arg1, msg.arg2);
                    break;
                case 17:
                    musicCallback.onPlayerInfo(msg.arg1, msg.arg2);
                    break;
                case 18:
                    musicCallback.onPlayMode(msg.arg1, msg.arg2);
                    break;
                case 19:
                    musicCallback.onPlayerEvent(msg.arg1);
                    break;
                case 20:
                    musicCallback.onFolderChanged(msg.arg1);
                    break;
                case 21:
                    musicCallback.onTrackLoaded(msg.arg1);
                    break;
                case 22:
                    musicCallback.onTrackListComplete();
                    break;
                case 23:
                    musicCallback.onFolderListComplete();
                    break;
                case 24:
                    musicCallback.onPlayerReset();
                    break;
                case 25:
                    musicCallback.onPlayerUpdate();
                    break;
                case 26:
                    musicCallback.onId3Updated();
                    break;
                case 27:
                    musicCallback.onPlayerCommand(msg.arg1);
                    break;
                case 28:
                    musicCallback.onPlayerStatusCode(msg.arg1);
                    break;
                case 100:
                    musicCallback.onDeviceFound((String) msg.obj);
                    break;
                case 101:
                    musicCallback.onScanFinished();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * sleepUnits sets the write loop period in 10 ms units, subTick divides that loop by three for
     * the 150 ms timers, and aliveCounter counts those ticks during the keep-alive handshake.
     */
    private int progressTick, sleepUnits;
    private int subTick, aliveCounter;
    private int cursorRetry;
    private boolean processing;
    /**
     * readActive is true while folders and tracks are being listed; readTick counts steps since
     * the last list reply and readErrors counts timeouts in a row.
     */
    private boolean readActive;
    private int readTick, readErrors;
    /**
     * waitTicks counts steps since the last list request; delayTicks pauses listing after another
     * player request was sent.
     */
    private int waitTicks, delayTicks, readCycle;
    /**
     * Inner music-frame parser state, kept separate from the outer parser and across calls, so an
     * inner frame can span several outer frames.
     */
    private boolean inFrame;
    private int frameIndex, frameLength;
    /**
     * id3Timeout counts steps since the last ID3 request and id3Retry counts how often it was
     * repeated.
     */
    private int id3Timeout, id3Retry;
    private boolean id3ReadPending;
    /**
     * One-shot player requests that processMusicPlayerStep consumes, at most one per step.
     */
    private boolean folderPlayPending, musicCmdPending, pendingMusicReq;
    private int pendingReq, trackRequest;
    private int folderPlayIndex;
    /**
     * musicCmd is the code queued by requestMusicCommand; sendIndex is the next write position in
     * sendBuffer, shared by every frame builder, and all builders run on the write thread.
     */
    private int musicCmd, sendIndex;
    private boolean cmdPending, infoPending;
    private boolean threadRunning, aliveAckSeen;
    private boolean aliveEnabled;
    /**
     * resetRequest triggers one command 240 frame with ackCode on the next timer tick.
     */
    private boolean aliveTimerOn, resetRequest;
    private int aliveTimer;
    private int ackCode;
    private boolean dataSendPending;
    private boolean cursorActive;
    /**
     * slotBusy is set by every slot request and cleared by its reply, and isIdle reads it;
     * slotCounter spaces slot frames to every third timer tick.
     */
    private boolean slotRequestMode, slotBusy;
    private int slotRequestIndex, slotCounter, slotCursor;
    /**
     * Bound for the block-write cursor: block writes stop once fewer than six slots remain before
     * syncTarget - 1.
     */
    private int syncTarget;

    /**
     * Runs every write cycle and handles one thing per call, in priority order: a folder play
     * request, a player command, a deferred request, the ID3 read loop, then the folder and track
     * listing. Each branch only fills musicCommands; sendCommandBuffer sends them right after in
     * the same cycle.
     */
    private void processMusicPlayerStep() {
        if (folderPlayPending) {
            folderPlayPending = false;
            sendMusicPlayerCommand(folderPlayIndex);
        } else if (musicCmdPending) {
            musicCmdPending = false;
            setMusicPlayerCMD(musicCmd);
        } else if (pendingMusicReq) {
            // While listing, a deferred request waits until 10 steps have passed since the last
            // list request, then pauses listing for 30 steps.
            if (readActive) {
                if (waitTicks >= 10) {
                    delayTicks = 30;
                    processPendingCommand();
                }
            } else {
                processPendingCommand();
            }
        } else if (id3ReadPending) {
            // The ID3 loop re-requests every 41 steps, about 2 seconds: it clears all six checked
            // flags and asks with code 0x0f, and the sixth timeout reports the device closed.
            // setMusicPlayerID3In starts the count at 36, so the first request goes out five steps
            // later.
            if (++id3Timeout > 40) {
                id3Timeout = 0;
                if (++id3Retry > 5) {
                    id3Retry = 0;
                    sendMessage(2);
                }
                if (id3Retry > 1) {
                    AppLog.debug(TAG, String.format("*** btMusicPlayerReadID3Error - %d !!! ***", id3Retry));
                }
                tempFolderInfo.setChecked(false);
                tempTrackInfo.setChecked(false);
                id3TypeInfo.setChecked(false);
                id3TitleInfo.setChecked(false);
                id3ArtistInfo.setChecked(false);
                id3AlbumInfo.setChecked(false);
                requestMusicCommand(0x0f);
            }
        } else if (readActive) {
            // Listing: after any pause, a new request goes out once the previous reply set
            // infoPending or after 40 steps without one; more than five timeouts in a row report
            // the device closed.
            if (delayTicks > 0) {
                delayTicks--;
                return;
            }
            ++readTick;
            readCycle++;
            if (infoPending || readTick >= 40) {
                readCycle = 0;
                if (readTick >= 40 && ++readErrors > 5) {
                    readErrors = 0;
                    AppLog.debug(TAG, "*** btMusicPlayerReadInfoError!!! ***");
                    sendMessage(2);
                }
                readTick = 0;
                infoPending = false;
                resetMusicPlayerBuffer();
                // Mode 0 asks for folder folderIndex; mode 1 asks for the first unchecked track by
                // its one-based number, and when none is left it ends listing with message 22.
                if (musicPlayerMode == 0) {
                    setMusicPlayerFolderPlay(folderIndex);
                    waitTicks = 0;
                } else if (musicPlayerMode == 1) {
                    boolean allChecked = true;
                    for (int index = 0; index < trackMax; index++) {
                        if (!trackInfos.get(index).getChecked()) {
                            allChecked = false;
                            sendTrackSelect(index + 1);
                            waitTicks = 0;
                            break;
                        }
                    }
                    if (allChecked) {
                        readActive = false;
                        sendMessage(22);
                    }
                }
            }
        }
        ++waitTicks;
    }

    /**
     * Skipped until startThreads sets processing, and again after stopThreads clears it.
     */
    private void processMusicPlayerTick() {
        if (processing) {
            processMusicPlayerStep();
            sendCommandBuffer();
        }
    }

    /**
     * Packs each valid sub-command as three bytes, byte 0 first, under the command type in
     * cmdType. Three sub-commands give 9 payload bytes and a 14-byte frame; if none is valid the
     * pending flag is cleared and nothing is sent.
     */
    private void sendCommandBuffer() {
        if (cmdPending) {
            cmdPending = false;
            payloadLength = 0;
            sendIndex = 3;
            for (int index = 0; index < musicCommands.length; index++) {
                if (musicCommands[index].isValid()) {
                    musicCommands[index].setValid(false);
                    sendBuffer[sendIndex++] = musicCommands[index].getByte(0);
                    sendBuffer[sendIndex++] = musicCommands[index].getByte(1);
                    sendBuffer[sendIndex++] = musicCommands[index].getByte(2);
                    AppLog.debug(TAG,
                            String.format("cmdBase[%d] send - %02X, %02X, %02X", index, musicCommands[index].getByte(2),
                                    musicCommands[index].getByte(1), musicCommands[index].getByte(0)));
                    payloadLength += 3;
                }
            }
            if (payloadLength > 0) {
                payloadLength += 5;
                sendFrame(payloadLength, cmdType);
            }
        }
    }

    private void handleEmptyCommand() {
    }

    /**
     * Command 115 payload, with byte 3 choosing the form: 0x82 passes commandBuffer[4] bytes from
     * index 5 to the inner music parser; 0x80 carries a state byte and two time bytes, reported
     * with the stored folder; any other value is a full status. In the full form the 16-bit fields
     * are low byte first, so bytes 10 = 0x34 and 11 = 0x12 give index 0x1234.
     */
    private void handleStatusFrame() {
        if (commandBuffer[3] == -126) {
            parseMusicBytes(5, commandBuffer[4]);
        } else if (commandBuffer[3] == -128) {
            sendMessageWithArgs(14, statusFolder,
                    lastValue = commandBuffer[4] & 255);
            sendMessageWithArgs(15,
                    statusTrackId = commandBuffer[5] & 255,
                    statusValue = commandBuffer[6] & 255);
        } else {
            lastKeyCode = commandBuffer[4] & 255;
            // The low four bits of byte 14 are reported as the play mode; the key code is also
            // kept for getLastKeyCode and hasKeyCode.
            sendMessageWithArgs(18, commandBuffer[14] & 0xf, 0);
            sendMessageWithArg(28, lastKeyCode);
            sendMessageWithArgs(16,
                    statusIndex = (commandBuffer[11] & 255) << 8 | (commandBuffer[10] & 255),
                    trackIntTotal = (commandBuffer[9] & 255) << 8 | (commandBuffer[8] & 255));
            sendMessageWithArgs(14,
                    statusFolder = commandBuffer[12] & 255,
                    lastValue = commandBuffer[13] & 255);
        }
    }

    /**
     * Decodes one inner frame; byte 3 chooses an ID3 field (6 to 9) or a list entry, and the text
     * starts at byte 12 with length frameLength - 11. With bit 0x80 of byte 6 set the text is two
     * bytes per character; otherwise each byte is widened to a pair with a zero first byte and
     * ascii stays true.
     */
    private void processMusicPlayerInfo(boolean valid) {
        AppLog.debug(TAG, "==== musicPlayerInfoProcess: " + valid + " ===");
        // Frames failing the checksum, or shorter than 11 bytes, are ignored.
        if (!valid || frameLength < 11) {
            return;
        }
        byte[] payload = frameBuffer;
        int length = frameLength - 10 - 1;
        byte[] decoded = new byte[length];
        boolean ascii = true;
        if (length > 0) {
            if ((payload[6] & 128) == 128) {
                // ID3 fields drop two more bytes from the text length.
                if (payload[3] == 6 || payload[3] == 7 || payload[3] == 8 || payload[3] == 9) {
                    length -= 2;
                }
                // When bytes 12 and 13 are 2 and 0, the text after them is copied in pairs, and a
                // pair whose first byte is above 128 is built from that byte and the first byte of
                // the next pair.
                if (payload[12] == 2 && payload[13] == 0) {
                    length -= 2;
                    int target = length;
                    int index = 0;
                    for (int pos = 0; pos < length / 2; pos++) {
                        if ((payload[14 + pos * 2] & 255) > 128) {
                            decoded[index * 2] = payload[pos * 2 + 14];
                            // 跳过下一组字节
                            pos++;
                            decoded[index * 2 + 1] = payload[pos * 2 + 14];
                            target -= 2;
                        } else {
                            decoded[index * 2] = payload[pos * 2 + 14];
                            decoded[index * 2 + 1] = payload[pos * 2 + 15];
                        }
                        index++;
                    }
                    length = target;
                    ascii = false;
                } else {
                    // Otherwise the two bytes of each pair are swapped into decoded, and every
                    // all-zero pair shortens the length by two.
                    for (int pos = 0, pairs = length / 2; pos < pairs; pos++) {
                        if (payload[pos * 2 + 12] == 0 && payload[pos * 2 + 13] == 0) {
                            length -= 2;
                        } else {
                            decoded[pos * 2 + 1] = payload[pos * 2 + 12];
                            decoded[pos * 2] = payload[pos * 2 + 13];
                        }
                    }
                }
            } else {
                // Single-byte text: each byte gets a zero byte before it, so 3 bytes become 6.
                length *= 2;
                byte[] widened = new byte[length];
                for (int pos = 0; pos < length / 2; pos++) {
                    widened[pos * 2] = 0;
                    widened[pos * 2 + 1] = payload[pos + 12];
                }
                decoded = widened;
            }
        }
        if (payload[3] == 6) {
            id3TypeInfo.setString(decoded, 0, length, ascii);
            id3TypeInfo.setChecked(true);
            AppLog.debug(TAG, "[ID3] id3InfoType: " + id3TypeInfo.getString());
        } else if (payload[3] == 7) {
            id3TitleInfo.setString(decoded, 0, length, ascii);
            id3TitleInfo.setChecked(true);
            AppLog.debug(TAG, "[ID3] id3InfoTitle: " + id3TitleInfo.getString());
        } else if (payload[3] == 8) {
            id3ArtistInfo.setString(decoded, 0, length, ascii);
            id3ArtistInfo.setChecked(true);
            AppLog.debug(TAG, "[ID3] id3InfoArtist: " + id3ArtistInfo.getString());
        } else if (payload[3] == 9) {
            id3AlbumInfo.setString(decoded, 0, length, ascii);
            id3AlbumInfo.setChecked(true);
            AppLog.debug(TAG, "[ID3] id3InfoAlbum: " + id3AlbumInfo.getString());
        } else if ((payload[6] & 1) == 0) {
            if (id3ReadPending) {
                tempFolderInfo.setString(decoded, 0, length);
                tempFolderInfo.setChecked(true);
                AppLog.debug(TAG, "[ID3] musicFolderID3: " + tempFolderInfo.getString());
            } else {
                // The folder number ignores bit 0x80 of byte 8; bytes 4 and 5 hold the one-based
                // first track, stored zero-based, and bytes 10 and 11 the track count, clipped so
                // no folder ends past index 2999. Example: start 2990 with count 20 is cut to 10,
                // ending at 2999.
                int folderIndex = (payload[8] & 127) << 8 | (payload[9] & 255);
                int start = (((payload[4] & 255) << 8) | (payload[5] & 255)) - 1;
                int total = ((payload[10] & 255) << 8) | (payload[11] & 255);
                if (start + total >= 3000) {
                    total = 3000 - start;
                }
                // Only the folder being waited for is stored, at its own index, so repeats and
                // stray replies are ignored.
                if (folderIndex == this.folderIndex) {
                    MusicFolderInfo info = new MusicFolderInfo();
                    info.setTrackStartIndex(start);
                    info.setTrackNum(0);
                    info.setTrackEndIndex(start + total - 1);
                    info.setString(decoded, 0, length);
                    folderInfos.add(this.folderIndex, info);
                    AppLog.debug(TAG,
                            "Folder: " + this.folderIndex + " String: " + folderInfos.get(this.folderIndex).getString()
                                    + String.format(" %04d %04d",
                                    folderInfos.get(this.folderIndex).getTrackStartIndex(),
                                    folderInfos.get(this.folderIndex).getTrackEndIndex()));
                    this.folderIndex++;
                    // The folder is the last one when bit 0x40 of byte 6 is set or its tracks
                    // reach index 2999; trackMax then becomes its end index plus one, message 23
                    // is sent, and listing switches to tracks with one unchecked entry per track.
                    if ((payload[6] & 64) > 0 || folderInfos.get(this.folderIndex - 1).getTrackEndIndex() >= 2999) {
                        trackMax = folderInfos.get(this.folderIndex - 1).getTrackEndIndex() + 1;
                        sendMessage(23);
                        musicPlayerMode = 1;
                        for (int t = 0; t < trackMax; t++) {
                            MusicTrackInfo trackInfo = new MusicTrackInfo();
                            trackInfo.setChecked(false);
                            trackInfos.add(t, trackInfo);
                        }
                        AppLog.debug(TAG, " --trackMax--: " + trackMax + " --trackIntTotal--: " + trackIntTotal);
                    }
                    // infoPending makes the next step request the next entry at once instead of
                    // waiting for the 40-step timeout.
                    infoPending = true;
                    readErrors = 0;
                }
            }
        } else if (id3ReadPending) {
            tempTrackInfo.setString(decoded, 0, length);
            tempTrackInfo.setChecked(true);
            AppLog.debug(TAG, "[ID3] musicTrackID3: " + tempTrackInfo.getString());
        } else {
            // Track entries carry a one-based track number in bytes 10 and 11 and the folder in
            // bytes 8 and 9; only the track equal to trackCounter is stored, so tracks are filled
            // strictly in order.
            int trackIndex = ((payload[10] & 255) << 8 | (payload[11] & 255)) - 1;
            int folderIndex = (payload[8] & 255) << 8 | (payload[9] & 255);
            if (trackIndex == trackCounter) {
                trackInfos.get(trackIndex).setChecked(true);
                trackInfos.get(trackIndex).setFolderIndex(folderIndex);
                trackInfos.get(trackIndex).setString(decoded, 0, length);
                AppLog.debug(TAG, "Track: " + trackIndex + " String:" + trackInfos.get(trackIndex).getString());
                sendMessageWithArg(21, trackIndex);
                trackCounter++;
                // The folder's track count becomes the tracks stored so far minus its first index;
                // that folder must already be in folderInfos.
                folderInfos.get(folderIndex).setTrackNum(trackCounter - folderInfos.get(folderIndex).getTrackStartIndex());
                infoPending = true;
                readErrors = 0;
            }
            // Message 20 fires whenever the folder differs from the previous entry's, including
            // the first entry because resetMusicPlayerState sets lastFolderId to -1.
            if (folderIndex != lastFolderId) {
                lastFolderId = folderIndex;
                sendMessageWithArg(20, folderIndex);
            }
        }
        // An ID3 read ends only when all four fields and both the folder and track records are
        // checked, then message 26 is sent; with the fields in but neither record, code 0x08 is
        // requested next.
        if (id3ReadPending && id3TypeInfo.getChecked() && id3TitleInfo.getChecked()
                && id3ArtistInfo.getChecked() && id3AlbumInfo.getChecked()) {
            if (tempFolderInfo.getChecked() || tempTrackInfo.getChecked()) {
                if (tempFolderInfo.getChecked() && tempTrackInfo.getChecked()) {
                    AppLog.debug(TAG, "[ID3] MSG_MP_INFO_DSD_ID3_UPDATE");
                    sendMessage(26);
                    id3ReadPending = false;
                }
            } else {
                AppLog.debug(TAG, ">>>>> MUSIC_CHECK_PLAY_FOLDER");
                requestMusicCommand(0x08);
            }
        }
    }

    private void resetMusicPlayerBuffer() {
        inFrame = false;
        frameIndex = 0;
        frameLength = 0;
    }

    /**
     * Request code 11 means play trackRequest; any other code becomes a player command that the
     * next step sends.
     */
    private void processPendingCommand() {
        pendingMusicReq = false;
        if (pendingReq != 11) {
            requestMusicCommand(pendingReq);
        } else {
            setMusicPlayerTrackPlay(trackRequest);
        }
    }

    /**
     * Inner-frame state machine like the outer parser, but with a 0xAA header, a big-endian length
     * in bytes 1 and 2 and an 8-bit sum check: the frame ends at index frameLength + 2, whose byte
     * must equal the low 8 bits of the sum of bytes 0 to frameLength + 1. Example: frameLength 12
     * ends at index 14 and sums bytes 0 to 13.
     */
    private void parseMusicBytes(int start, int count) {
        for (int i = 0; i < count; i++) {
            byte receivedValue = commandBuffer[start + i];
            if (inFrame) {
                if (++frameIndex >= frameBuffer.length) {
                    resetMusicPlayerBuffer();
                }
                frameBuffer[frameIndex] = receivedValue;
                if (frameIndex == 1) {
                    frameLength = (receivedValue & 255) << 8;
                } else if (frameIndex == 2) {
                    frameLength |= receivedValue & 255;
                    // A length that cannot fit in the 140-byte buffer abandons the frame.
                    if (frameLength >= frameBuffer.length) {
                        resetMusicPlayerBuffer();
                    }
                }
                if (frameLength > 0 && frameIndex == frameLength + 3 - 1) {
                    int expected = frameBuffer[frameIndex] & 255;
                    byte sum = 0;
                    for (int j = 0; j < frameLength + 2; j++) {
                        sum = (byte) (sum + frameBuffer[j]);
                    }
                    processMusicPlayerInfo((sum & 255) == expected);
                    resetMusicPlayerBuffer();
                }
            } else if (frameIndex == 0 && receivedValue == -86) {
                inFrame = true;
                frameLength = 0;
                frameBuffer[frameIndex] = receivedValue;
            }
        }
    }

    /**
     * One pass of the write thread: the music player every 50 ms, the timers, keep-alive, reads
     * and writes every third pass (150 ms), and slot frames every ninth (450 ms) unless a slot
     * request has set slotCounter to 3. At most one frame of each kind goes out per pass.
     */
    private void runWriteCycle() {
        processMusicPlayerTick();
        if (++subTick >= 3) {
            subTick = 0;
            tickTimers();
            checkAliveTimeout();
            tickAlive();
            processReadTick();
            processDataTransfer();
            if (++slotCounter >= 3) {
                slotCounter = 0;
                sendSlotCheck();
                sendSlotRequests();
                sendSlotSelect();
            }
        }
    }

    /**
     * Reads nothing while syncTimeout is above zero. Outside sync mode it collects up to seven
     * pending slot addresses, two bytes each, from readCursor into one command 6 frame; in sync
     * mode it requests a block at syncIndex every eighth tick and gives up after five unanswered
     * requests.
     */
    private void processReadTick() {
        if (syncTimeout == 0) {
            if (!syncMode) {
                payloadLength = 0;
                sendIndex = 3;
                int i = readCursor;
                while (i < dataCount) {
                    if (dataSlots[i].isReadPending()) {
                        // A slot whose attempts are used up is reset and the device is reported
                        // closed; the whole batch is abandoned.
                        if (!dataSlots[i].nextAttempt()) {
                            dataSlots[i].resetAttempts();
                            sendMessage(2);
                            return;
                        }
                        sendBuffer[sendIndex++] = (byte) (i >> 8);
                        sendBuffer[sendIndex++] = (byte) i;
                        payloadLength += 2;
                        // After seven addresses the next batch starts at the following slot, and
                        // reaching the end wraps the cursor to 0. Example: 14 address bytes give a
                        // 19-byte frame with 17 in its length byte.
                        if (payloadLength >= 14) {
                            readCursor = i + 1;
                            break;
                        }
                    }
                    i++;
                }
                if (i == dataCount) {
                    readCursor = 0;
                }
                if (payloadLength > 0) {
                    payloadLength += 5;
                    sendFrame(payloadLength, 6);
                }
            } else {
                syncStep++;
                if (syncStep >= 8) {
                    syncStep = 0;
                    syncRetry++;
                    if (syncRetry >= 5) {
                        syncRetry = 0;
                        sendMessage(2);
                        return;
                    }
                    sendIndex = 3;
                    sendBuffer[sendIndex++] = (byte) (syncIndex >> 8);
                    sendBuffer[sendIndex++] = (byte) syncIndex;
                    sendFrame(7, 97);
                }
            }
            // While timedSync is on, message 4 ends the sync once no read is pending; until then
            // message 13 reports progress on every tick.
            if (timedSync) {
                if (allReadDone()) {
                    timedSync = false;
                    sendMessage(4);
                } else if (++progressTick >= 1) {
                    progressTick = 0;
                    sendMessageWithArg(13, getReadProgress());
                }
            }
        }
    }

    /**
     * Normally batches up to three pending writes, each four bytes of address then value,
     * big-endian, from dataCursor into one command 3 frame; 12 payload bytes make a 17-byte frame.
     * In cursor mode it sends six consecutive values from slotCursor as one command 49 frame per
     * tick, until fewer than six remain before syncTarget - 1; it then waits four ticks and leaves
     * cursor mode.
     */
    private void processDataTransfer() {
        if (!cursorActive) {
            payloadLength = 0;
            sendIndex = 3;
            int i = dataCursor;
            while (i < dataCount) {
                if (dataSlots[i].isWritePending()) {
                    if (!dataSlots[i].nextAttempt()) {
                        dataSlots[i].resetAttempts();
                        sendMessage(2);
                        return;
                    }
                    sendBuffer[sendIndex++] = (byte) (i >> 8);
                    sendBuffer[sendIndex++] = (byte) i;
                    sendBuffer[sendIndex++] = (byte) (dataSlots[i].getValue() >> 8);
                    sendBuffer[sendIndex++] = (byte) dataSlots[i].getValue();
                    payloadLength += 4;
                    if (payloadLength >= 12) {
                        dataCursor = i + 1;
                        break;
                    }
                }
                i++;
            }
            if (i == dataCount) {
                dataCursor = 0;
            }
            if (payloadLength > 0) {
                payloadLength += 5;
                sendFrame(payloadLength, 3);
            }
        } else if ((syncTarget - 1) - slotCursor < 6) {
            cursorRetry++;
            if (cursorRetry >= 4) {
                cursorRetry = 0;
                cursorActive = false;
                slotCursor = 0;
            }
        } else {
            payloadLength = 0;
            sendIndex = 3;
            sendBuffer[sendIndex++] = (byte) (slotCursor >> 8);
            sendBuffer[sendIndex++] = (byte) slotCursor;
            payloadLength += 2;
            for (int j = 0; j < 6; j++) {
                sendBuffer[sendIndex++] = (byte) (dataSlots[slotCursor + j].getValue() >> 8);
                sendBuffer[sendIndex++] = (byte) dataSlots[slotCursor + j].getValue();
                payloadLength += 2;
            }
            payloadLength += 5;
            sendFrame(payloadLength, 49);
            slotCursor += 6;
        }
        // During startDataSend, progress goes out on every tick, and message 11 ends the send once
        // no write is pending; the loop period is set back to 50 ms.
        if (dataSendPending) {
            if (allDataSent()) {
                dataSendPending = false;
                sleepUnits = 5;
                sendMessage(11);
                return;
            }
            if (++progressTick >= 1) {
                progressTick = 0;
                sendMessageWithArg(13, getDataProgress());
            }
        }
    }

    /**
     * Sends a command 4 read request for the first record with a read pending and nothing else
     * this round; the record number goes out one-based.
     */
    private void sendSlotCheck() {
        sendIndex = 3;
        for (int i = 0; i < 8; i++) {
            if (slotStates[i].isReadPending()) {
                if (!slotStates[i].nextAttempt()) {
                    slotStates[i].resetAttempts();
                    sendMessage(2);
                    return;
                }
                sendBuffer[sendIndex++] = (byte) (i + 1);
                sendFrame(6, 4);
                return;
            }
        }
    }

    /**
     * For the first record with a write pending, sends either its one-based number and 14 data
     * bytes as a 20-byte command 16 frame, or in slot request mode just the number as command 17.
     * The layout fits sendFrame: slot byte at 3, data at 4 to 17, CRC at 18 and 19.
     */
    private void sendSlotRequests() {
        sendIndex = 3;
        for (int i = 0; i < 8; i++) {
            if (slotStates[i].isWritePending()) {
                if (!slotStates[i].nextAttempt()) {
                    slotStates[i].resetAttempts();
                    sendMessage(2);
                    return;
                }
                if (!slotRequestMode) {
                    sendBuffer[sendIndex++] = (byte) (i + 1);
                    sendIndex = 4;
                    byte[] addressData = slotStates[i].getData();
                    for (int k = 0; k < 14; k++) {
                        sendBuffer[sendIndex++] = addressData[k];
                    }
                    sendFrame(20, 16);
                    return;
                }
                sendBuffer[sendIndex++] = (byte) (i + 1);
                sendFrame(6, 17);
                return;
            }
        }
    }

    /**
     * Records which record was asked for so that the command 1 reply can be matched to it.
     */
    private void sendSlotSelect() {
        sendIndex = 3;
        for (int i = 0; i < 8; i++) {
            if (slotStates[i].isSelectPending()) {
                if (!slotStates[i].nextAttempt()) {
                    slotStates[i].resetAttempts();
                    sendMessage(2);
                    return;
                }
                slotRequestIndex = i;
                sendBuffer[sendIndex++] = (byte) (i + 1);
                sendFrame(6, 1);
                return;
            }
        }
    }

    /**
     * Runs on the handler thread. Any state other than 0 or 1, whether from a timeout, a failed
     * check or a retry limit, ends in stopService, which closes the link and stops the threads.
     */
    private void handleConnectionState(int state) {
        if (state == 0) {
            musicCallback.onConnecting();
            AppLog.debug(TAG, "Device Connecting");
        } else if (state == 1) {
            musicCallback.onConnected();
            AppLog.debug(TAG, "Device Connected");
            connected = true;
        } else {
            musicCallback.onDisconnected();
            AppLog.debug(TAG, "Device Disconnected");
            stopService();
        }
    }

    /**
     * Flags the first slotLimit slots for reading and enters sync mode, which reads them in blocks
     * with command 97. With type false the reads start after 5 timer ticks, about 0.75 seconds;
     * syncStep 7 makes the first block request go out on the first reading tick. Message 3 tells
     * the client it started.
     */
    public synchronized void startSync(boolean type) {
        if (serviceRunning) {
            for (int index = 0; index < slotLimit; index++) {
                dataSlots[index].setReadPending(true);
            }
            progressTick = 0;
            timedSync = true;
            if (type) {
                syncTimeout = 0;
            } else {
                syncTimeout = 5;
            }
            syncMode = true;
            syncStep = 7;
            syncIndex = 0;
            syncRetry = 0;
            sendMessage(3);
        }
    }

    /**
     * Zero-based record index; slotCounter 3 sends the request on the next timer tick.
     */
    public void startSlotRead(int slotIndex) {
        if (serviceRunning) {
            slotBusy = true;
            slotStates[slotIndex].setReadPending(true);
            slotCounter = 3;
        }
    }

    /**
     * Only one write is tracked at a time, since its reply is matched through pendingSlotIndex;
     * data must hold at least the 14 bytes sendSlotRequests copies.
     */
    public void sendSlotWriteData(int slotIndex, byte[] data) {
        if (serviceRunning) {
            pendingSlotIndex = slotIndex;
            slotBusy = true;
            slotStates[slotIndex].setData(data);
            slotStates[slotIndex].setWritePending(true);
            slotCounter = 3;
        }
    }

    /**
     * True when no sync, bulk send or slot request is waiting for replies.
     */
    public boolean isIdle() {
        return !timedSync && !dataSendPending && !slotBusy;
    }

    public boolean allSlotReadsDone() {
        for (int i = 0; i < slotStates.length; i++) {
            if (slotStates[i].isReadPending()) {
                return false;
            }
        }
        return true;
    }

    public SlotState getSlot(int slot) {
        return slotStates[slot];
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Clears earlier results, scans for 5 seconds and reports each new device with message 100;
     * scannedDevices must already exist from onCreate.
     */
    public void startBTDiscovery() {
        AppLog.debug(TAG, "doBTDiscovery!!!");
        if (!scannedDevices.isEmpty()) {
            scannedDevices.clear();
        }
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // 5s后停止扫描
        handler.postDelayed(discoveryTimeoutRunnable, 5000);
        scanning = true;
        bluetoothAdapter.startLeScan(leScanCallback);
    }

    /**
     * Does nothing when no adapter was fetched or no scan is running.
     */
    public void stopBTDiscovery() {
        AppLog.debug(TAG, "stopBTDiscovery!!!");
        if (bluetoothAdapter != null) {
            if (scanning) {
                scanning = false;
                bluetoothAdapter.stopLeScan(leScanCallback);
                handler.removeCallbacks(discoveryTimeoutRunnable);
            }
        }
    }

    public ControlSlot getControlSlot(int slot) {
        if (slot < 10) {
            return controlSlots[slot];
        }
        return controlSlots[10];
    }

    /**
     * Converts the value stored in the key's slot with ControlSlot.toControlCode; a result of 10
     * means no action. The low seven bits choose the control slot and bit 0x80 selects the
     * alternate press and release; release also receives the key index.
     */
    public void handleKeyEvent(int slot, boolean pressed) {
        int controlCode = ControlSlot.toControlCode(getSlotValue(SlotIds.KEY_SLOTS[slot]));
        if (controlCode != 10) {
            if ((controlCode & 0x80) == 0) {
                if (pressed) { // 按下
                    getControlSlot(controlCode & 0x7f).press();
                } else {  // 松手
                    getControlSlot(controlCode & 0x7f).release(slot);
                }
            } else {
                if (pressed) { // 按下
                    getControlSlot(controlCode & 0x7f).pressAlt();
                } else {  // 松手
                    getControlSlot(controlCode & 0x7f).releaseAlt(slot);
                }
            }
        }
    }

    /**
     * limit bounds every slot scan and must not exceed 4096; syncSlots is how many slots startSync
     * reads.
     */
    public void setSlotCounts(int limit, int syncSlots) {
        this.dataCount = limit;
        slotLimit = syncSlots;
    }

    public void setPollSlot(int slot) {
        this.pollSlot = slot;
    }

    public int getFolderCount() {
        return folderInfos.size();
    }

    /**
     * trackNumber is one-based and is compared with the number of checked tracks, which is the
     * position of the last stored track because tracks are filled in order; past it the result is
     * -1.
     */
    public int getTrackFolderIndex(int trackNumber) {
        if (trackNumber <= getCheckedTrackCount()) {
            return trackInfos.get(trackNumber - 1).getFolderIndex();
        }
        return -1;
    }

    /**
     * Finds the folder whose track range holds the last stored track, or -1 before any track is
     * stored. Example: with 25 tracks stored, index 24 falls in a folder spanning 20 to 39.
     */
    public int getCurrentFolderIndex() {
        int checked = getCheckedTrackCount();
        if (checked > 0) {
            for (int i = 0; i < folderInfos.size(); i++) {
                if (checked - 1 >= folderInfos.get(i).getTrackStartIndex()
                        && checked - 1 <= folderInfos.get(i).getTrackEndIndex()) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int getCheckedTrackCount() {
        int checked = 0;
        for (int i = 0; i < trackInfos.size(); i++) {
            if (trackInfos.get(i).getChecked()) {
                checked++;
            }
        }
        return checked;
    }

    public MusicFolderInfo getFolderInfo(int index) {
        return folderInfos.get(index);
    }

    public MusicTrackInfo getTrackInfo(int index) {
        return trackInfos.get(index);
    }

    public Id3Info getId3ArtistInfo() {
        return id3ArtistInfo;
    }

    public MusicTrackInfo getCurrentTrackInfo() {
        return tempTrackInfo;
    }

    public Id3Info getId3AlbumInfo() {
        return id3AlbumInfo;
    }

    /**
     * The value is always stored locally but only queued for sending while the service runs; slot
     * is one-based.
     */
    public void setSlotValue(int slot, int value) {
        dataSlots[slot - 1].setValue(value);
        if (serviceRunning) {
            dataSlots[slot - 1].setWritePending(true);
        }
    }

    public int getSlotValue(int slot) {
        return dataSlots[slot - 1].getValue();
    }

    public int getLastKeyCode() {
        return lastKeyCode;
    }

    public boolean hasKeyCode() {
        return lastKeyCode != 0;
    }

    //设置slotFlag
    public void setSlotFlag(int slot, int flag) {
        dataSlots[slot - 1].setValue(flag);
    }

    /**
     * Loads the bytes of the chosen player command into sub-command 0 under command type 116 and
     * marks the buffer for sending; codes with no branch load nothing.
     */
    public void setMusicPlayerCMD(int i) {
        cmdType = 116;
        if (i == 0) {
            AppLog.debug(TAG, "setMusicPlayerCMD: MUSIC_PLAY");
            for (int j = 0; j < MusicCommands.MUSIC_PLAY.length; j++) {
                musicCommands[0].setByte(j, MusicCommands.MUSIC_PLAY[j]);
                musicCommands[0].setValid(true);
            }
        } else if (i == 1) {
            AppLog.debug(TAG, "setMusicPlayerCMD: MUSIC_PAUSE");
            for (int j = 0; j < MusicCommands.MUSIC_PAUSE.length; j++) {
                musicCommands[0].setByte(j, MusicCommands.MUSIC_PAUSE[j]);
                musicCommands[0].setValid(true);
            }
        } else if (i == 2) {
            AppLog.debug(TAG, "setMusicPlayerCMD: MUSIC_STOP");
            for (int j = 0; j < MusicCommands.MUSIC_STOP.length; j++) {
                musicCommands[0].setByte(j, MusicCommands.MUSIC_STOP[j]);
                musicCommands[0].setValid(true);
            }
        } else if (i == 3) {
            AppLog.debug(TAG, "setMusicPlayerCMD: MUSIC_PREV");
            for (int j = 0; j < MusicCommands.MUSIC_PREV.length; j++) {
                musicCommands[0].setByte(j, MusicCommands.MUSIC_PREV[j]);
                musicCommands[0].setValid(true);
            }
        } else if (i == 4) {
            AppLog.debug(TAG, "setMusicPlayerCMD: MUSIC_NEXT");
            for (int j = 0; j < MusicCommands.MUSIC_NEXT.length; j++) {
                musicCommands[0].setByte(j, MusicCommands.MUSIC_NEXT[j]);
                musicCommands[0].setValid(true);
            }
        } else if (i == 5) {
            AppLog.debug(TAG, "setMusicPlayerCMD: MUSIC_REPEAT");
            for (int j = 0; j < MusicCommands.MUSIC_REPEAT.length; j++) {
                musicCommands[0].setByte(j, MusicCommands.MUSIC_REPEAT[j]);
                musicCommands[0].setValid(true);
            }
        } else if (i == 8) {
            AppLog.debug(TAG, "setMusicPlayerCMD: MUSIC_CHECK_PLAY_FOLDER");
            for (int j = 0; j < MusicCommands.MUSIC_CHECK_PLAY_FOLDER.length; j++) {
                musicCommands[0].setByte(j, MusicCommands.MUSIC_CHECK_PLAY_FOLDER[j]);
                musicCommands[0].setValid(true);
            }
        } else if (i == 10) {
            AppLog.debug(TAG, "setMusicPlayerCMD: MUSIC_CHECK_PAGE_DOWN");
            for (int j = 0; j < MusicCommands.MUSIC_CHECK_PAGE_DOWN.length; j++) {
                musicCommands[0].setByte(j, MusicCommands.MUSIC_CHECK_PAGE_DOWN[j]);
                musicCommands[0].setValid(true);
            }
        } else if (i == 15) {
            AppLog.debug(TAG, "setMusicPlayerCMD: MUSIC_CHECK_DSD_TYPE");
            for (int j = 0; j < MusicCommands.MUSIC_CHECK_DSD_TYPE.length; j++) {
                musicCommands[0].setByte(j, MusicCommands.MUSIC_CHECK_DSD_TYPE[j]);
                musicCommands[0].setValid(true);
            }
        }
        cmdPending = true;
    }

    /**
     * Codes 19 and 20 go out under type 116 and code 21 under type 0x72; other codes load nothing.
     */
    public void sendMusicPlayerCommand(int i) {
        cmdType = 116;
        if (i == 19) {
            for (int j = 0; j < MusicCommands.MUSIC_CMD_19.length; j++) {
                musicCommands[0].setByte(j, MusicCommands.MUSIC_CMD_19[j]);
                musicCommands[0].setValid(true);
            }
        } else if (i == 20) {
            for (int j = 0; j < MusicCommands.MUSIC_CMD_20.length; j++) {
                musicCommands[0].setByte(j, MusicCommands.MUSIC_CMD_20[j]);
                musicCommands[0].setValid(true);
            }
            cmdPending = true;
            return;
        } else if (i == 21) {
            for (int j = 0; j < MusicCommands.MUSIC_CMD_21.length; j++) {
                musicCommands[0].setByte(j, MusicCommands.MUSIC_CMD_21[j]);
                musicCommands[0].setValid(true);
            }
            cmdType = 0x72;
        }
        cmdPending = true;
    }

    /**
     * Queues three sub-commands in one frame: 0xd1 with the 16-bit folder index, 0xd2 with zero,
     * and 0xd0 with 1 and 0x08. The index is split with its high byte in byte 1 and low byte in
     * byte 0, so folder 300 gives 0x01 and 0x2C.
     */
    public void setMusicPlayerFolderPlay(int index) {
        cmdType = 116;
        musicCommands[0].setByte(2, (byte) 0xd1);
        musicCommands[0].setByte(1, (byte) (index >> 8));
        musicCommands[0].setByte(0, (byte) index);

        musicCommands[1].setByte(2, (byte) 0xd2);
        musicCommands[1].setByte(1, (byte) 0);
        musicCommands[1].setByte(0, (byte) 0);

        musicCommands[2].setByte(2, (byte) 0xd0);
        musicCommands[2].setByte(1, (byte) 1);
        musicCommands[2].setByte(0, (byte) 0x08);

        musicCommands[0].setValid(true);
        musicCommands[1].setValid(true);
        musicCommands[2].setValid(true);

        cmdPending = true;
    }

    /**
     * Same three-part layout as folder play, but the index goes in the 0xd2 sub-command and the
     * 0xd0 one carries 0 and 0x01.
     */
    public void setMusicPlayerTrackPlay(int index) {
        AppLog.debug(TAG, String.format("setMusicPlayerTrackPlay: %x", index));
        cmdType = 116;
        musicCommands[0].setByte(2, (byte) 0xd1);
        musicCommands[0].setByte(1, (byte) 0);
        musicCommands[0].setByte(0, (byte) 0);

        musicCommands[1].setByte(2, (byte) 0xd2);
        musicCommands[1].setByte(1, (byte) (index >> 8));
        musicCommands[1].setByte(0, (byte) index);

        musicCommands[2].setByte(2, (byte) 0xd0);
        musicCommands[2].setByte(1, (byte) 0);
        musicCommands[2].setByte(0, (byte) 0x01);

        musicCommands[0].setValid(true);
        musicCommands[1].setValid(true);
        musicCommands[2].setValid(true);

        cmdPending = true;
    }

    /**
     * Used by the track listing; it differs from folder play only in the 0xd0 sub-command's middle
     * byte, 0 instead of 1.
     */
    public void sendTrackSelect(int index) {
        cmdType = 116;
        musicCommands[0].setByte(2, (byte) 0xd1);
        musicCommands[0].setByte(1, (byte) (index >> 8));
        musicCommands[0].setByte(0, (byte) index);

        musicCommands[1].setByte(2, (byte) 0xd2);
        musicCommands[1].setByte(1, (byte) 0);
        musicCommands[1].setByte(0, (byte) 0);

        musicCommands[2].setByte(2, (byte) 0xd0);
        musicCommands[2].setByte(1, (byte) 0);
        musicCommands[2].setByte(0, (byte) 0x08);

        musicCommands[0].setValid(true);
        musicCommands[1].setValid(true);
        musicCommands[2].setValid(true);

        cmdPending = true;
    }

    /**
     * Clears every player request, timer and queued sub-command and empties both lists; it runs on
     * thread start and stop, so lists never carry over a reconnect.
     */
    public synchronized void resetMusicPlayerAllParams() {
        AppLog.debug(TAG, "resetMusicPlayerAllParams");
        cmdPending = false;
        readActive = false;
        infoPending = false;
        readTick = 0;
        readErrors = 0;
        waitTicks = 0;
        delayTicks = 0;
        readCycle = 0;
        id3ReadPending = false;
        id3Timeout = 0;
        id3Retry = 0;
        folderPlayPending = false;
        musicCmdPending = false;
        pendingMusicReq = false;
        resetMusicPlayerBuffer();
        for (int i = 0; i < musicCommands.length; i++) {
            musicCommands[i].setValid(false);
            musicCommands[i].setByte(0, (byte) 0);
            musicCommands[i].setByte(1, (byte) 0);
            musicCommands[i].setByte(2, (byte) 0);
        }
        folderInfos.clear();
        trackInfos.clear();
    }

    public synchronized void setMusicPlayerFlag(boolean flag) {
    }

    /**
     * Starts the ID3 read loop; if listing is active it is paused for 30 steps.
     */
    public synchronized void setMusicPlayerID3In() {
        if (serviceRunning) {
            AppLog.debug(TAG, "setMusicPlayerID3In");
            if (readActive) {
                delayTicks = 30;
            }
            id3Timeout = 36;
            id3Retry = 0;
            id3ReadPending = true;
        }
    }

    /**
     * The code is sent by processPendingCommand, after 10 listing steps if listing is active; code
     * 11 is taken by track play.
     */
    public synchronized void requestMusicId3Read(int i) {
        if (serviceRunning) {
            pendingMusicReq = true;
            pendingReq = i;
        }
    }

    public synchronized void requestTrackPlay(int index) {
        if (serviceRunning) {
            this.trackRequest = index;
            pendingMusicReq = true;
            pendingReq = 11;
        }
    }

    /**
     * Handled ahead of every other player request on the next step.
     */
    public synchronized void requestFolderPlay(int index) {
        if (serviceRunning) {
            folderPlayIndex = index;
            folderPlayPending = true;
        }
    }

    public synchronized void requestMusicCommand(int i) {
        if (serviceRunning) {
            musicCmd = i;
            musicCmdPending = true;
        }
    }

    /**
     * Starts listing from folder 0: infoPending true sends the first folder request on the next
     * step. The lists themselves are emptied by resetMusicPlayerAllParams, not here.
     */
    public synchronized void resetMusicPlayerState() {
        if (serviceRunning) {
            musicPlayerMode = 0;
            folderIndex = 0;
            trackMax = 0;
            lastFolderId = -1;
            trackCounter = 0;
            readTick = 0;
            readErrors = 0;
            waitTicks = 0;
            delayTicks = 0;
            readCycle = 0;
            infoPending = true;
            readActive = true;
        }
    }

    /**
     * Checks the ten regular control slots, not the eleventh, and returns the other slot of the
     * first linked pair containing slotId, or -1.
     */
    public int findPairedSlot(int slotId) {
        for (int i = 0; i < 10; i++) {
            ControlSlot controlSlot = getControlSlot(i);
            if (controlSlot.isLinked()) {
                int first = controlSlot.getFirstSlot();
                int second = controlSlot.getSecondSlot();
                if (slotId == first) {
                    return second;
                }
                if (slotId == second) {
                    return first;
                }
            }
        }
        return -1;
    }

    /**
     * Returned by onBind so a client in the same process can call the service directly.
     */
    public class LocalBinder extends Binder {
        public BTService getService() {
            return BTService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLog.debug(TAG, "onBind");
        return localBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLog.debug(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * The binder and scan list are created here, before any bind can return them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.debug(TAG, "onCreate");
        localBinder = new LocalBinder();
        scannedDevices = new ArrayList<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.debug(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The callback is cleared only after stopService, which still calls it.
     */
    private void onServiceDestroy() {
        stopService();
        musicCallback = null;
        AppLog.debug(TAG, "onDestroy");
    }

    @Override
    public void onDestroy() {
        onServiceDestroy();
        super.onDestroy();
    }

}
