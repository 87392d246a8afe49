/*
 * Exercises the settings jobs against a connected device. It covers bulk writes with progress,
 * syncs and single slot reads, writing, reading and selecting stored records, and giving up on a
 * device that never answers. Service slot numbers start at 1 while the device's value array starts
 * at 0, so slot n is device index n - 1. Record slot n is device record n + 1.
 */
package com.bravevel.nakamichi_application_dsd.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import device.AudioProcessor;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class SettingsJobsTest extends ServiceTestBase {

    @Test
    public void writtenSettingsReachTheDeviceWithProgress() {
        AudioProcessor device = connected();
        // The keep-alive write puts 2 into ALIVE_SLOT, which is device index 0; waiting for it
        // first keeps that write out of the events checked below.
        awaitTrue("keep-alive write", () -> device.value(ALIVE_SLOT - 1) == 2);
        events.clear();
        for (int slot = 20; slot < 50; slot++) {
            service.setSlotValue(slot, 1000 + slot);
        }
        service.startDataSend(true);
        await("onDataSendFinish[true]");
        for (int slot = 20; slot < 50; slot++) {
            // For example, slot 20 must hold 1020 at device index 19.
            assertEquals(1000 + slot, device.value(slot - 1));
        }
        assertEquals("onDataSendStart", events.get(0));
        List<Integer> progress = events.stream().filter(e -> e.startsWith("onProgress"))
                .map(e -> Integer.valueOf(e.replaceAll("\\D", ""))).collect(Collectors.toList());
        assertTrue(events.toString(), !progress.isEmpty());
        for (int i = 1; i < progress.size(); i++) {
            // A progress value may repeat but must never go back.
            assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
        }
        assertTrue(service.isIdle());
    }

    @Test
    public void syncReadsEverySyncedSlotAndMarkSlotAliveReadsOneAgain() {
        AudioProcessor device = connected();
        // Both sync types run with different device values, so results left over from the first
        // sync cannot satisfy the second.
        for (boolean type : new boolean[]{true, false}) {
            for (int i = 2; i < SYNC_SLOTS; i++) {
                device.setValue(i, type ? 500 + i : 900 - i);
            }
            events.clear();
            service.startSync(type);
            await("onDataSyncFinish");
            assertEquals("onDataSyncStart", events.get(0));
            assertTrue(events.toString(), events.get(1).startsWith("onProgress"));
            for (int i = 2; i < SYNC_SLOTS; i++) {
                assertEquals(device.value(i), service.getSlotValue(i + 1));
            }
        }
        // Slot 42 stays 0 until device index 41 is set to 77 and the slot is read on its own.
        assertEquals(0, service.getSlotValue(SYNC_SLOTS + 2));
        device.setValue(SYNC_SLOTS + 1, 77);
        service.requestSlotRead(SYNC_SLOTS + 2);
        awaitTrue("slot read again", () -> service.getSlotValue(SYNC_SLOTS + 2) == 77);
        // a setting changed while many slots are read goes out between the reads, one write at a time
        for (int slot = SYNC_SLOTS + 1; slot <= SLOT_COUNT; slot++) {
            service.requestSlotRead(slot);
        }
        service.setSlotValue(30, 1234);
        awaitTrue("setting written during the reads", () -> device.value(29) == 1234);
        assertTrue(service.isConnected());
    }

    @Test
    public void recordsAreWrittenReadAndSelected() {
        AudioProcessor device = connected();
        byte[] third = new byte[14];
        byte[] sixth = new byte[14];
        for (int i = 0; i < 14; i++) {
            third[i] = (byte) (i + 1);
            sixth[i] = (byte) (0xf0 - i);
        }
        // Record slot 2 lands in device record 3, and slot 5 lands in record 6.
        service.sendSlotWriteData(2, third);
        await("onSlotDataWritten");
        service.sendSlotWriteData(5, sixth);
        awaitCount("onSlotDataWritten", 2);
        assertArrayEquals(third, device.record(3));
        assertArrayEquals(sixth, device.record(6));

        service.startSlotRead(5);
        // The expected event uses the same deepToString form the recorder writes, so the byte
        // contents must match exactly.
        await("onSlotDataRead" + Arrays.deepToString(new Object[]{sixth}));
        service.startSlotRead(2);
        await("onSlotDataRead" + Arrays.deepToString(new Object[]{third}));
        assertTrue(service.allSlotReadsDone());
        assertArrayEquals(third, service.getSlot(2).getData());

        service.startSlotSelect(5);
        await("onSlotSelected");
        // onSlotSelectStart must come immediately before onSlotSelected.
        assertEquals(events.indexOf("onSlotSelected") - 1, events.indexOf("onSlotSelectStart"));
        assertEquals(6, device.selectedRecord());
        assertTrue(service.isIdle());
    }

    @Test
    public void aSilentDeviceRunsTheSendsOutOfTries() {
        AudioProcessor device = connected();
        // The device ignores every frame, so the write to slot 30 never lands, and the service is
        // expected to disconnect.
        device.silent = true;
        service.setSlotValue(30, 1);
        await("onDisconnected");
        assertTrue(device.value(29) == 0 && !service.isConnected());
    }
}
