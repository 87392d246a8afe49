/*
 * Stand-in for the Bluetooth LE audio processor that BTService talks to; the real device can't be
 * had here. Test code only: it plays the device's part under Robolectric, through Robolectric's own
 * Bluetooth shadows. It advertises to the service's LE scan, offers the GATT service (ae00, write
 * ae01, notify ae02), accepts the connection, takes one write at a time as the radio does, parses
 * every frame the service writes and answers it from its own state: settings values, stored
 * records, its custom ID, a small music library and its player. A frame with a wrong CRC is
 * ignored. It can be made to misbehave for error paths.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bravevel.nakamichi_application_dsd.service.Crc16;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class AudioProcessor {
    private static final UUID SERVICE_UUID = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_UUID = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_UUID = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Charset GBK = Charset.forName("GBK");
    private static final int NOTIFY_SIZE = 20;   // bytes per notification, as with the default MTU
    private static final int SYNC_VALUES = 16;   // values in one answer to command 97

    public final String address;
    public final BluetoothDevice device;
    private final BluetoothAdapter adapter;
    private final int customId;
    public volatile boolean acceptsConnection = true;
    public volatile boolean silent;
    public volatile boolean badInfoSum;          // the next music-info frame carries a wrong sum
    public volatile boolean shortInfo;           // the next music-info frame is too short for its fields

    private final int[] values = new int[4096];
    private final byte[][] records = new byte[8][14];
    private int selectedRecord;

    private final List<String> folderNames = new ArrayList<>();
    private final List<String> artists = new ArrayList<>();
    private final List<List<String>> tracks = new ArrayList<>();
    private int playFolder, playTrack, playState, playMode;   // playTrack from 1, 0 = none
    private long position, startedAt;
    private final List<String> playerCommands = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private BluetoothGatt gatt;
    private BluetoothGattCallback client;
    private BluetoothGattCharacteristic notify;

    public AudioProcessor(Context context, String address, int customId) {
        this.address = address;
        this.customId = customId;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::open);
    }

    // one advertisement, heard by every LE scan that runs
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            // The RSSI is fixed at -60 and the scan record is empty in this stub, unlike a real
            // Android LE scan, which reports the measured signal strength and the bytes the device
            // actually advertised.
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    public synchronized int value(int index) {
        return values[index];
    }

    public synchronized void setValue(int index, int value) {
        values[index] = value;
    }

    public synchronized byte[] record(int number) {
        return records[number - 1].clone();
    }

    public synchronized int selectedRecord() {
        return selectedRecord;
    }

    public synchronized void addFolder(String name, String artist, String... names) {
        folderNames.add(name);
        artists.add(artist);
        tracks.add(Arrays.asList(names));
    }

    // each player triple received, as "command:code:value" in hex
    public synchronized List<String> playerCommands() {
        return new ArrayList<>(playerCommands);
    }

    private void open(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifying.addDescriptor(new BluetoothGattDescriptor(CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notifying);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifying);
        BluetoothGattCallback serviceCallback = shadow.getGattCallback();
        synchronized (this) {
            gatt = newGatt;
            client = serviceCallback;
            notify = notifying;
        }
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // as from the radio: a moment later, and not at all once the client has closed the GATT
                main.post(() -> {
                    if (!shadow.isClosed()) {
                        serviceCallback.onConnectionStateChange(g, status, newState);
                    }
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                serviceCallback.onServicesDiscovered(g, status);
            }

            // as from the radio: one write at a time, refused as busy until the last one is done
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] frame = c.getValue();
                shadow.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
                main.post(() -> {
                    if (!shadow.isClosed()) {
                        shadow.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
                        serviceCallback.onCharacteristicWrite(g, c, status);
                        receive(frame);
                    }
                });
            }
        });
        if (acceptsConnection) {
            shadow.notifyConnection(address);
        }
    }

    private synchronized void receive(byte[] frame) {
        int length = frame[1] & 255;
        if (silent || (frame[0] & 255) != 0x80 || frame.length != length + 2
                || Crc16.compute(frame, length) != ((frame[length] & 255) << 8 | (frame[length + 1] & 255))) {
            return;
        }
        byte[] in = Arrays.copyOfRange(frame, 3, length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (frame[2] & 255) {
            case 0:     // custom-ID check
                answer(0, customId >> 8, customId);
                break;
            case 1:     // select record
                selectedRecord = in[0];
                answer(1, in[0]);
                break;
            case 3:     // write (index, value) pairs, echoed
                for (int i = 0; i + 3 < in.length; i += 4) {
                    values[word(in, i)] = word(in, i + 2);
                }
                answer(3, in);
                break;
            case 4:     // read record
                out.write(in[0]);
                out.writeBytes(records[in[0] - 1]);
                answer(4, out.toByteArray());
                break;
            case 6:     // read slots: (index, value) pairs
                for (int i = 0; i + 1 < in.length; i += 2) {
                    int index = word(in, i);
                    put(out, index >> 8, index, values[index] >> 8, values[index]);
                }
                answer(6, out.toByteArray());
                break;
            case 16:    // write record
                records[in[0] - 1] = Arrays.copyOfRange(in, 1, 15);
                answer(16, in[0]);
                break;
            case 97:    // read the values that follow an index
                int start = word(in, 0);
                put(out, start >> 8, start);
                for (int i = start; i < Math.min(start + SYNC_VALUES, values.length); i++) {
                    put(out, values[i] >> 8, values[i]);
                }
                answer(97, out.toByteArray());
                break;
            case 114:
            case 116:   // player triples: value low, value high, code
                player(frame[2] & 255, in);
                break;
            default:
                break;
        }
    }

    private void player(int command, byte[] in) {
        int folder = -1, track = 0, action = 0;
        for (int i = 0; i + 2 < in.length; i += 3) {
            int value = (in[i] & 255) | (in[i + 1] & 255) << 8;
            int code = in[i + 2] & 255;
            playerCommands.add(String.format("%02x:%02x:%04x", command, code, value));
            if (code == 0xd1) {
                folder = value;
            } else if (code == 0xd2) {
                track = value;
            } else if (code == 0xd0) {
                action = value;
            }
        }
        if (action == 0x0108) {             // folder n's entry
            answer(117, folderEntry(folder));
        } else if (action == 0x08) {
            if (folder > 0) {               // track n's entry
                answer(117, entry(2, folderOf(folder), folder, 1, trackName(folder)));
            } else if (playTrack > 0) {     // the playing folder's and track's entries
                answer(117, folderEntry(playFolder));
                answer(117, entry(2, playFolder, playTrack, 1, trackName(playTrack)));
            }
        } else if (action == 0x0f && playTrack > 0) {     // the playing track's ID3 frames, in status frames
            String[] tags = {"DSD64", trackName(playTrack), artists.get(playFolder), folderNames.get(playFolder)};
            for (int type = 6; type <= 9; type++) {
                byte[] info = entry(type, playFolder, playTrack, 0, tags[type - 6]);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                put(out, 0x82, info.length);
                out.writeBytes(info);
                answer(115, out.toByteArray());
            }
        } else {
            act(action, track);
        }
    }

    private void act(int action, int track) {
        long now = System.currentTimeMillis();
        int total = firstTrack(tracks.size()) - 1;
        int next = playTrack;
        if (action == 0x01) {
            next = track > 0 && track <= total ? track : Math.max(playTrack, 1);
        } else if (action == 0x04) {
            next = Math.max(playTrack - 1, 1);
        } else if (action == 0x05) {
            next = Math.min(playTrack + 1, total);
        }
        if (next != playTrack) {
            playTrack = next;
            playFolder = folderOf(next);
            position = 0;
            startedAt = now;
        }
        if (action == 0x01 && playState != 1) {
            startedAt = now;
            playState = 1;
        } else if (action == 0x02 && playState == 1) {
            position += now - startedAt;
            playState = 2;
        } else if (action == 0x03) {
            position = 0;
            playState = 0;
        } else if (action == 0x06) {
            playMode = (playMode + 1) % 4;
        }
        answer(115, 0x81, action, 0, 0, 0, total, total >> 8, playTrack, playTrack >> 8, playFolder, playState, playMode);
        int seconds = (int) ((position + (playState == 1 ? now - startedAt : 0)) / 1000);
        answer(115, 0x80, playState, seconds / 60, seconds % 60);
    }

    private byte[] folderEntry(int folder) {
        int last = folder == tracks.size() - 1 ? 0x40 : 0;
        return entry(1, folder, tracks.get(folder).size(), last, folderNames.get(folder));
    }

    // music-info bytes: AA, length, type, folder's first track, flags, folder, count or number, name, spare, sum
    private byte[] entry(int type, int folder, int number, int flags, String name) {
        if (shortInfo) {
            shortInfo = false;
            return new byte[]{(byte) 0xaa, 0, 3, (byte) type, 0, (byte) (0xad + type)};
        }
        byte[] text;
        if (name.chars().allMatch(c -> c < 256)) {
            text = name.getBytes(StandardCharsets.ISO_8859_1);
        } else {
            flags |= 0x80;
            ByteArrayOutputStream form = new ByteArrayOutputStream();
            if (type >= 6 && GBK.newEncoder().canEncode(name)) {
                form.write(2);
                form.write(0);
                for (byte b : name.getBytes(GBK)) {
                    form.write(b);
                    form.write(0);
                }
            } else {
                form.writeBytes(name.getBytes(StandardCharsets.UTF_16LE));
            }
            if (type >= 6) {
                form.writeBytes(new byte[2]);
            }
            text = form.toByteArray();
        }
        int first = firstTrack(folder);
        int length = text.length + 11;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, 0xaa, length >> 8, length, type, first >> 8, first, flags, 0, folder >> 8, folder, number >> 8, number);
        out.writeBytes(text);
        out.write(0);
        int sum = 0;
        for (byte b : out.toByteArray()) {
            sum += b;
        }
        out.write(badInfoSum ? sum + 1 : sum);
        badInfoSum = false;
        return out.toByteArray();
    }

    private int firstTrack(int folder) {
        int first = 1;
        for (int f = 0; f < folder; f++) {
            first += tracks.get(f).size();
        }
        return first;
    }

    private int folderOf(int track) {
        int folder = 0;
        while (firstTrack(folder + 1) <= track) {
            folder++;
        }
        return folder;
    }

    private String trackName(int track) {
        int folder = folderOf(track);
        return tracks.get(folder).get(track - firstTrack(folder));
    }

    private void answer(int command, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        answer(command, bytes);
    }

    // one frame (80, length, command, payload, CRC high, CRC low), notified in MTU-sized pieces
    private void answer(int command, byte[] payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = (byte) 0x80;
        frame[1] = (byte) (payload.length + 3);
        frame[2] = (byte) command;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        int crc = Crc16.compute(frame, payload.length + 3);
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        for (int i = 0; i < frame.length; i += NOTIFY_SIZE) {
            notify.setValue(Arrays.copyOfRange(frame, i, Math.min(i + NOTIFY_SIZE, frame.length)));
            client.onCharacteristicChanged(gatt, notify);
        }
    }

    private static int word(byte[] b, int i) {
        return (b[i] & 255) << 8 | (b[i + 1] & 255);
    }

    private static void put(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) {
            out.write(b);
        }
    }
}
