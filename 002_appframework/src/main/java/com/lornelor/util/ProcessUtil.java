/*
 * Returns the JVM's process id by taking the runtime name up to its '@', or the whole name when
 * there is none.
 */
package com.lornelor.util;

import java.lang.management.ManagementFactory;

/**
 * 进程信息
 */
public class ProcessUtil {
    private ProcessUtil() {
    }

    /**
     * 当前Java进程的进程号，无法取得时返回运行时名称
     * @return
     */
    public static String getPid() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        int pos = name.indexOf('@');
        return pos > 0 ? name.substring(0, pos) : name;
    }
}
