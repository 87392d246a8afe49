/*
 * Gives each test a newly created and bound BTService, which is destroyed afterwards. It also
 * provides helpers that connect to an AudioProcessor with fixed slot numbers and custom ID, and
 * helpers that wait for callbacks. Waiting either pumps the main looper against wall-clock time
 * while background threads run, or advances the looper's own clock to pass timeouts.
 */
package com.bravevel.nakamichi_application_dsd.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import device.AudioProcessor;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// binds BTService as its host does and records every callback as "name[args]"
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    static final int ALIVE_SLOT = 1;
    static final int POLL_SLOT = 2;
    static final int CUSTOM_ID = 0x1234;
    static final int SLOT_COUNT = 200;
    static final int SYNC_SLOTS = 40;

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because callbacks can be recorded from other threads while a test reads the
     * list; streaming over it still needs the lock, which count takes.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    ServiceController<BTService> controller;
    BTService service;

    @Before
    public void bindService() {
        Intent intent = new Intent(context, BTService.class);
        controller = Robolectric.buildService(BTService.class, intent).create().bind();
        // onBind is called directly to get the LocalBinder and, through it, the service instance.
        service = ((BTService.LocalBinder) controller.get().onBind(intent)).getService();
        service.setCallback((ServiceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ServiceCallback.class}, (proxy, method, args) -> {
                    // A call with no arguments records only its name. deepToString prints arrays
                    // by content, so a byte array argument appears as onSlotDataRead[[1, 2, ...]].
                    events.add(method.getName() + (args == null ? "" : Arrays.deepToString(args)));
                    return null;
                }));
    }

    @After
    public void destroyService() {
        controller.destroy();
    }

    AudioProcessor connect(int customId) {
        AudioProcessor device = new AudioProcessor(context, "00:11:22:33:44:55", customId);
        service.setAliveSlot(ALIVE_SLOT);
        // The service always expects CUSTOM_ID while the device reports customId, so any other
        // value makes the handshake fail.
        service.setCustomId(CUSTOM_ID);
        service.setPollSlot(POLL_SLOT);
        // All slot settings are in place before connect is called.
        service.setSlotCounts(SLOT_COUNT, SYNC_SLOTS);
        service.connect(device.address);
        return device;
    }

    AudioProcessor connected() {
        AudioProcessor device = connect(CUSTOM_ID);
        await("onConnected");
        return device;
    }

    long count(String event) {
        // Iterating a synchronized list requires holding its lock.
        synchronized (events) {
            return events.stream().filter(event::equals).count();
        }
    }

    void await(String event) {
        awaitCount(event, 1);
    }

    void awaitCount(String event, int n) {
        awaitTrue(event + " x" + n, () -> count(event) >= n);
    }

    // runs the main looper until the condition holds, 15 s at most
    void awaitTrue(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("no " + what + " in " + events, System.currentTimeMillis() < deadline);
            // Runs the tasks already due on the main looper and then sleeps 10 ms so background
            // threads can progress; after 15 s of wall time the loop fails and lists the recorded
            // events.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void idleFor(long millis) {
        // Advances the main looper's clock by millis and runs whatever falls due, so 5 s timeouts
        // pass without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
