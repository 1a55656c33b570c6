/*
 * Encodes bytes as standard padded Base64 text with no line breaks, using java.util.Base64.
 */
package com.lornelor.util;

/**
 * Base64编码
 */
public class Base64 {
    private Base64() {
    }

    /**
     * 将字节数组编码为Base64字符串（无换行）
     * @param source
     * @return
     */
    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
