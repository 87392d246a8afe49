/*
 * Tracks which key slots are assigned to one control. press() arms the next release, and each
 * armed release(slot) fills the first empty slot while a repeat of the first slot is ignored.
 * pressAlt and releaseAlt remove a slot, and when the first slot is removed the second moves up
 * into it. A value of -1 means empty. For example, releases of 0 and then 2 link the two slots,
 * and an alternate release of 0 then leaves first at 2 and second at -1.
 */
package com.bravevel.nakamichi_application_dsd.service;

// 控件: 按下再松开的按键依次成为第一/第二槽, 两者都有即为联动
public class ControlSlot {
    private boolean pressed;
    private boolean altPressed;
    private int firstSlot = -1;
    private int secondSlot = -1;

    // 按键槽值 -> 控制码: 10 为无控件, bit7 为另一形式, 低7位为控件序号
    public static int toControlCode(int value) {
        // Only the low 8 bits are kept, so 0x183 gives 0x83.
        return value & 0xff;
    }

    public void press() {
        pressed = true;
    }

    public void release(int slot) {
        // A release with no press before it, or a second release after one press, changes nothing.
        if (!pressed) {
            return;
        }
        pressed = false;
        if (firstSlot < 0) {
            firstSlot = slot;
        } else if (secondSlot < 0 && slot != firstSlot) {
            secondSlot = slot;
        }
    }

    public void pressAlt() {
        altPressed = true;
    }

    public void releaseAlt(int slot) {
        if (!altPressed) {
            return;
        }
        altPressed = false;
        if (slot == firstSlot) {
            firstSlot = secondSlot;
            secondSlot = -1;
        } else if (slot == secondSlot) {
            secondSlot = -1;
        }
    }

    public boolean isLinked() {
        return firstSlot >= 0 && secondSlot >= 0;
    }

    public int getFirstSlot() {
        return firstSlot;
    }

    public int getSecondSlot() {
        return secondSlot;
    }
}
