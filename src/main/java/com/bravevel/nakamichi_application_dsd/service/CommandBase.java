/*
 * Holds one player command as three bytes plus a validity flag that starts false; getByte and
 * setByte index the array directly, so an index outside 0 to 2 throws.
 */
package com.bravevel.nakamichi_application_dsd.service;

// 一条播放器命令: 值低位, 值高位, 命令码
public class CommandBase {
    private final byte[] bytes = new byte[3];
    private boolean valid;

    public byte getByte(int index) {
        return bytes[index];
    }

    public void setByte(int index, byte value) {
        bytes[index] = value;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
