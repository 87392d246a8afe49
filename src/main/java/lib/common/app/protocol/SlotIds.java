/*
 * Lists slots 101 to 108, which hold the key assignments, indexed by key number.
 */
package lib.common.app.protocol;

public class SlotIds {
    // 各按键控制分配所在的数据槽号 (从1开始, 与 getSlotValue 一致)
    public static final int[] KEY_SLOTS = {101, 102, 103, 104, 105, 106, 107, 108};
}
