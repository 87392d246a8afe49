/*
 * Drives the music-player jobs against a device holding a small library. It checks reading the
 * folder and track lists, sending player commands and getting their status back, and reading the
 * playing track's ID3 data. The device records each player triple as command:code:value in hex, so
 * the tests pin down both the order and the values the service sends.
 */
package com.bravevel.nakamichi_application_dsd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import device.AudioProcessor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MusicPlayerJobsTest extends ServiceTestBase {

    /**
     * Builds two folders: tracks 0 to 2 are in Jazz and tracks 3 and 4 in 古典 2. The connect events
     * are cleared so each test sees only its own events.
     */
    private AudioProcessor deviceWithLibrary() {
        AudioProcessor device = connected();
        device.addFolder("Jazz", "Trio", "Blue", "Green", "Red");
        device.addFolder("古典 2", "小泽征尔", "Nocturne", "月光");
        events.clear();
        return device;
    }

    @Test
    public void libraryIsReadFolderByFolderThenTrackByTrack() {
        AudioProcessor device = deviceWithLibrary();
        device.badInfoSum = true;
        device.shortInfo = true;
        service.resetMusicPlayerState();
        // The folder list completes first; then each track loads, and onFolderChanged follows the
        // first track of each folder, which is track 0 and track 3.
        await("onTrackListComplete");
        List<String> expected = new ArrayList<>(List.of("onFolderListComplete"));
        for (int track = 0; track < 5; track++) {
            expected.add("onTrackLoaded[" + track + "]");
            if (track == 0 || track == 3) {
                expected.add("onFolderChanged[" + (track == 0 ? 0 : 1) + "]");
            }
        }
        expected.add("onTrackListComplete");
        assertEquals(expected, events);
        // the first folder entry came too short, then with a wrong sum: each dropped, then asked for again
        assertEquals(List.of("74:d1:0000", "74:d2:0000", "74:d0:0108"), device.playerCommands().subList(3, 6));

        // Track indexes here are zero-based, end indexes are inclusive, and the current folder is
        // the last one entered.
        assertEquals(2, service.getFolderCount());
        assertEquals("Jazz", service.getFolderInfo(0).getString());
        assertEquals("古典 2", service.getFolderInfo(1).getString());
        assertEquals(3, service.getFolderInfo(1).getTrackStartIndex());
        assertEquals(4, service.getFolderInfo(1).getTrackEndIndex());
        assertEquals("Red", service.getTrackInfo(2).getString());
        assertEquals("月光", service.getTrackInfo(4).getString());
        assertEquals(1, service.getTrackFolderIndex(4));
        assertEquals(5, service.getCheckedTrackCount());
        assertEquals(1, service.getCurrentFolderIndex());
    }

    @Test
    public void playerCommandsReachTheDeviceAndItsStatusComesBack() {
        AudioProcessor device = deviceWithLibrary();
        // The device receives track value 4, as "74:d2:0004" in the command list below shows.
        service.requestTrackPlay(4);
        await("onPlayerTime[0, 0]");    // the state and time frame follows the full status
        assertTrue(events.toString(), events.containsAll(List.of(
                "onPlayMode[0, 0]", "onTrackPosition[4, 5]", "onPlayerState[1, 1]", "onPlayerTime[0, 0]")));
        // Each commands[i] must bring back exactly one new status code, actions[i]: 10 maps to 10
        // and every other value maps to itself plus one. The second entry is sent through
        // requestMusicId3Read.
        int[] commands = {4, 3, 5, 1, 2, 10, 0};
        int[] actions = {5, 4, 6, 2, 3, 10, 1};
        for (int i = 0; i < commands.length; i++) {
            int statuses = (int) events.stream().filter(e -> e.startsWith("onPlayerStatusCode")).count();
            if (i == 1) {
                service.requestMusicId3Read(commands[i]);
            } else {
                service.requestMusicCommand(commands[i]);
            }
            // Status 1 already arrived for the first play, so the final request, which plays
            // again, waits for a second one.
            awaitCount("onPlayerStatusCode[" + actions[i] + "]", actions[i] == 1 ? 2 : 1);
            assertEquals(statuses + 1, events.stream().filter(e -> e.startsWith("onPlayerStatusCode")).count());
        }
        for (int code = 19; code <= 21; code++) {
            service.requestFolderPlay(code);
            await("onPlayerStatusCode[" + code + "]");
        }
        assertTrue(events.toString(), events.containsAll(List.of("onTrackPosition[5, 5]", "onPlayMode[1, 0]",
                "onPlayerState[1, 2]", "onPlayerState[1, 0]")));
        // The last play's status code is followed two callbacks later by its state, playing in
        // folder 1.
        assertEquals("onPlayerState[1, 1]", events.get(events.lastIndexOf("onPlayerStatusCode[1]") + 2));
        // The last folder request, 21, is expected under frame command 0x72, while all the others
        // go under 0x74.
        assertEquals(List.of("74:d1:0000", "74:d2:0004", "74:d0:0001", "74:d0:0005", "74:d0:0004", "74:d0:0006",
                "74:d0:0002", "74:d0:0003", "74:d0:000a", "74:d0:0001", "74:d0:0013", "74:d0:0014", "72:d0:0015"),
                device.playerCommands());
        assertEquals(21, service.getLastKeyCode());
        assertTrue(service.hasKeyCode());
    }

    @Test
    public void id3OfThePlayingTrackIsRead() {
        AudioProcessor device = deviceWithLibrary();
        // Track 5 is the last of the five tracks, 月光, as the assertions below expect.
        service.requestTrackPlay(5);
        await("onPlayerStatusCode[1]");
        service.setMusicPlayerID3In();
        await("onId3Updated");
        assertEquals("小泽征尔", service.getId3ArtistInfo().getString());
        assertEquals("古典 2", service.getId3AlbumInfo().getString());
        assertEquals("月光", service.getCurrentTrackInfo().getString());
        // Reading ID3 sends MUSIC_CHECK_DSD_TYPE's value 0x000f first and then
        // MUSIC_CHECK_PLAY_FOLDER's value 0x0008.
        assertEquals(List.of("74:d0:000f", "74:d0:0008"), device.playerCommands().subList(3, 5));
    }
}
