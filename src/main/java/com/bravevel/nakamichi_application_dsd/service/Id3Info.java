/*
 * Holds decoded text, which is empty until set, and a checked flag; setString chooses the
 * decoding, and the three-argument form always uses UTF-16BE.
 */
package com.bravevel.nakamichi_application_dsd.service;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

// 解码后的文字与已读标志
public class Id3Info {
    private String text = "";
    private boolean checked;

    // ascii: UTF-16BE; 否则为补零的 GBK 字节, 去掉零字节后按 GBK 解码
    public void setString(byte[] data, int offset, int length, boolean ascii) {
        if (ascii) {
            // length counts bytes at two per UTF-16 unit, so an odd count leaves a trailing
            // malformed unit, which the String constructor turns into the replacement character.
            text = new String(data, offset, length, StandardCharsets.UTF_16BE);
            return;
        }
        ByteArrayOutputStream gbk = new ByteArrayOutputStream();
        // Every zero byte is dropped, so bytes A, 0, B, 0 decode as A, B, and a zero that belongs
        // to the text is dropped as well.
        for (int i = offset; i < offset + length; i++) {
            if (data[i] != 0) {
                gbk.write(data[i]);
            }
        }
        text = new String(gbk.toByteArray(), Charset.forName("GBK"));
    }

    public void setString(byte[] data, int offset, int length) {
        setString(data, offset, length, true);
    }

    public String getString() {
        return text;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
