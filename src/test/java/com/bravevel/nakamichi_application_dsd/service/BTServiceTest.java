/*
 * Checks BTService under Robolectric against an AudioProcessor device. It covers resolving and
 * binding the service, the frame checksum, key linking, LE scanning, the custom-ID handshake, the
 * connection timeout, reconnection after link loss, and stopping. Timeouts are driven with idleFor
 * on the main looper's clock, so pairing 4999 ms with one more millisecond fixes each limit at
 * exactly 5 s.
 */
package com.bravevel.nakamichi_application_dsd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import device.AudioProcessor;

import java.util.List;

import lib.common.app.protocol.SlotIds;

import org.junit.Test;

public class BTServiceTest extends ServiceTestBase {

    @Test
    public void hostResolvesCreatesAndBindsTheService() {
        // Resolving an explicit Intent succeeds only when the service is declared for the package,
        // and the binder's service must be the same instance the controller created.
        ResolveInfo info = context.getPackageManager().resolveService(new Intent(context, BTService.class), 0);
        assertEquals("com.bravevel.nakamichi_application_dsd", context.getPackageName());
        assertEquals(BTService.class.getName(), info.serviceInfo.name);
        assertSame(controller.get(), service);
    }

    @Test
    public void framesAreCheckedWithCrc16Modbus() {
        assertEquals(0x4b37, Crc16.compute("123456789".getBytes(), 9));
    }

    @Test
    public void keysPressedOnOneControlAreLinkedAndTheAlternateFormUnlinks() {
        // Keys 0 and 2 both map to control 3 and key 1 maps to 10, so after the press and release
        // loop only keys 0 and 2 are linked.
        service.setSlotValue(SlotIds.KEY_SLOTS[0], 3);
        service.setSlotValue(SlotIds.KEY_SLOTS[1], 10);
        service.setSlotValue(SlotIds.KEY_SLOTS[2], 3);
        for (int key = 0; key < 3; key++) {
            service.handleKeyEvent(key, true);
            service.handleKeyEvent(key, false);
        }
        assertEquals(2, service.findPairedSlot(0));
        assertEquals(0, service.findPairedSlot(2));
        assertEquals(-1, service.findPairedSlot(1));

        // 0x83 is control 3 with bit 7 set, so releasing key 2 again takes it out of the pair.
        service.setSlotValue(SlotIds.KEY_SLOTS[2], 0x83);
        service.handleKeyEvent(2, true);
        service.handleKeyEvent(2, false);
        assertEquals(-1, service.findPairedSlot(0));
        assertFalse(service.getControlSlot(3).isLinked());
    }

    @Test
    public void scanReportsEachDeviceOnceUntilItEnds() {
        AudioProcessor first = new AudioProcessor(context, "00:11:22:33:44:55", CUSTOM_ID);
        AudioProcessor second = new AudioProcessor(context, "00:11:22:33:44:66", CUSTOM_ID);
        // The repeated advertisement from the first device is not reported again, and the scan
        // ends at exactly 5000 ms.
        service.startBTDiscovery();
        first.advertise();
        second.advertise();
        first.advertise();
        idleFor(4999);
        assertEquals(List.of("onDeviceFound[00:11:22:33:44:55]", "onDeviceFound[00:11:22:33:44:66]"), events);
        idleFor(1);
        assertEquals("onScanFinished", events.get(2));

        events.clear();
        service.startBTDiscovery();
        second.advertise();
        // After stopBTDiscovery, later advertisements go unreported, and no onScanFinished follows
        // even 6 s later.
        service.stopBTDiscovery();
        first.advertise();
        idleFor(6000);
        assertEquals(List.of("onDeviceFound[00:11:22:33:44:66]"), events);
    }

    @Test
    public void connectStartsTheSessionOnceTheCustomIdMatches() {
        connected();
        assertTrue(service.isConnected());
        assertEquals(List.of("onConnecting", "onConnected"), events);
    }

    @Test
    public void anotherCustomIdDisconnectsAndStopsTheService() {
        // The device reports 0x4321 while the service expects CUSTOM_ID 0x1234.
        connect(0x4321);
        await("onServiceStopped");
        assertEquals(List.of("onConnecting", "onDisconnected", "onServiceStopped"), events);
        assertFalse(service.isConnected());
    }

    @Test
    public void aDeviceThatNeverConnectsTimesOutAfterFiveSeconds() {
        AudioProcessor device = new AudioProcessor(context, "00:11:22:33:44:55", CUSTOM_ID);
        // The connection is never accepted, so only the 5 s timeout ends the attempt.
        device.acceptsConnection = false;
        service.setAliveSlot(ALIVE_SLOT);
        service.setPollSlot(POLL_SLOT);
        service.connect(device.address);
        idleFor(4999);
        assertEquals(List.of("onConnecting"), events);
        idleFor(1);
        assertEquals(List.of("onConnecting", "onDisconnected", "onServiceStopped"), events);
    }

    @Test
    public void linkLossReconnectsUntilTheThirdLoss() {
        AudioProcessor device = connected();
        // Each of the first two drops is followed by a new onConnected with no onDisconnected, and
        // exactly one WriteThread stays alive, so reconnecting must not leave extra session
        // threads.
        for (int loss = 1; loss <= 2; loss++) {
            device.dropLink();
            idleFor(1000);
            awaitCount("onConnected", loss + 1);
        }
        assertFalse(events.contains("onDisconnected"));
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getSimpleName().equals("WriteThread")).count());
        // The third drop ends the session instead of reconnecting.
        device.dropLink();
        await("onServiceStopped");
        assertTrue(events.contains("onDisconnected"));
    }

    @Test
    public void stopServiceEndsTheSessionThread() {
        connected();
        // Both checks run without waiting, so the test expects stopService to report
        // onServiceStopped and end the WriteThread before it returns.
        service.stopService();
        assertEquals("onServiceStopped", events.get(events.size() - 1));
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getSimpleName().equals("WriteThread")));
    }
}
