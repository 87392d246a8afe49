/*
 * Reflected CRC over the first length bytes, starting at 0xffff with polynomial 0xa001; the tests
 * expect "123456789" to give 0x4b37.
 */
package com.bravevel.nakamichi_application_dsd.service;

// CRC-16/MODBUS: 帧头到负载末尾, 结果高字节在前发送
public class Crc16 {
    public static int compute(byte[] buffer, int length) {
        int crc = 0xffff;
        for (int i = 0; i < length; i++) {
            crc ^= buffer[i] & 255;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xa001 : crc >> 1;
            }
        }
        return crc;
    }
}
