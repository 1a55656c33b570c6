package com.lornelor.util;

/**
 * 以字符串代码标识的枚举
 */
public interface EnumStringCode {
    /**
     * 取得枚举的字符串代码
     * @return
     */
    public String getCode();
}
