/*
 * A settings slot whose setValue keeps only the low 16 bits, so -1 is stored as 65535 and 0x12345
 * as 0x2345.
 */
package com.bravevel.nakamichi_application_dsd.service;

// 设置数据槽: 16位值, 待写/待读标志, 以及有限的发送次数
public class DataSlot {
    private static final int MAX_ATTEMPTS = 20;
    private int value;
    private boolean writePending;
    private boolean readPending;
    private int attempts;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value & 0xffff;
    }

    public boolean isWritePending() {
        return writePending;
    }

    public void setWritePending(boolean writePending) {
        this.writePending = writePending;
    }

    public boolean isReadPending() {
        return readPending;
    }

    public void setReadPending(boolean readPending) {
        this.readPending = readPending;
    }

    // 记一次发送; 超过上限返回 false
    public boolean nextAttempt() {
        // The counter is raised before the comparison, so calls 1 to 20 return true and the 21st
        // and later return false until resetAttempts; the counter keeps rising in the meantime.
        return ++attempts <= MAX_ATTEMPTS;
    }

    public void resetAttempts() {
        attempts = 0;
    }
}
