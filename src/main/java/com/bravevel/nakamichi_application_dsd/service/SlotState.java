/*
 * A record slot holding 14 data bytes and a select flag, on top of DataSlot's flags and attempt
 * count.
 */
package com.bravevel.nakamichi_application_dsd.service;

// 设备存储记录: 14字节数据, 读/写/选择标志, 与数据槽相同的发送次数
public class SlotState extends DataSlot {
    private final byte[] data = new byte[14];
    private boolean selectPending;

    /**
     * Returns the internal array itself, so any change the caller makes changes the slot.
     */
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        // Copies exactly 14 bytes, and a shorter source throws IndexOutOfBoundsException.
        System.arraycopy(data, 0, this.data, 0, this.data.length);
    }

    public boolean isSelectPending() {
        return selectPending;
    }

    public void setSelectPending(boolean selectPending) {
        this.selectPending = selectPending;
    }
}
