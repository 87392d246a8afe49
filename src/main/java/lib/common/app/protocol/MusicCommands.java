/*
 * Fixed three-byte player commands whose value is low | high << 8. For example,
 * MUSIC_CHECK_PAGE_DOWN carries 0x000a, and MUSIC_CMD_19 to MUSIC_CMD_21 carry 19 to 21.
 */
package lib.common.app.protocol;

// 音乐播放器命令: 每条三个字节, 顺序与发送顺序一致 (值低位, 值高位, 命令码 0xd0)
public class MusicCommands {
    public static final byte[] MUSIC_PLAY = {0x01, 0x00, (byte) 0xd0};
    public static final byte[] MUSIC_PAUSE = {0x02, 0x00, (byte) 0xd0};
    public static final byte[] MUSIC_STOP = {0x03, 0x00, (byte) 0xd0};
    public static final byte[] MUSIC_PREV = {0x04, 0x00, (byte) 0xd0};
    public static final byte[] MUSIC_NEXT = {0x05, 0x00, (byte) 0xd0};
    public static final byte[] MUSIC_REPEAT = {0x06, 0x00, (byte) 0xd0};
    public static final byte[] MUSIC_CHECK_PLAY_FOLDER = {0x08, 0x00, (byte) 0xd0};
    public static final byte[] MUSIC_CHECK_PAGE_DOWN = {0x0a, 0x00, (byte) 0xd0};
    public static final byte[] MUSIC_CHECK_DSD_TYPE = {0x0f, 0x00, (byte) 0xd0};
    /**
     * The tests expect requestFolderPlay(19) to requestFolderPlay(21) to reach the device with
     * exactly these values.
     */
    public static final byte[] MUSIC_CMD_19 = {0x13, 0x00, (byte) 0xd0};
    public static final byte[] MUSIC_CMD_20 = {0x14, 0x00, (byte) 0xd0};
    public static final byte[] MUSIC_CMD_21 = {0x15, 0x00, (byte) 0xd0};
}
