/*
 * Holds process-wide settings read from Configuration. The locale is built lazily once, and that
 * first build also applies system.timezone as the JVM default time zone, so the default zone
 * changes only once getLocale has run.
 */
package com.lornelor.model.util;

import com.lornelor.appframework.util.Configuration;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 全局设置：区域（system.locale，如zh_CN）、时区（system.timezone）和主目录
 */
public class Globals {
    private static final Logger logger = LoggerFactory.getLogger(Globals.class);
    /**
     * volatile so the double-checked locking in getLocale publishes the built locale fully to
     * other threads.
     */
    private static volatile Locale locale;
    private static volatile String home;

    /**
     * 区域；首次调用时按配置设置默认时区
     */
    public static Locale getLocale() {
        if (locale == null) {
            synchronized (Globals.class) {
                if (locale == null) {
                    String tz = Configuration.get("system.timezone", "");
                    if (tz.length() > 0) {
                        TimeZone.setDefault(TimeZone.getTimeZone(tz));
                    }
                    String name = Configuration.get("system.locale", "");
                    String[] parts = name.split("[_-]");
                    // Example: zh_CN or zh-CN splits into language zh and country CN, en gives a
                    // language-only locale, and an empty setting keeps the JVM default.
                    locale = name.length() == 0 ? Locale.getDefault() : parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
                }
            }
        }
        return locale;
    }

    public static String getTimeZoneId() {
        String tz = Configuration.get("system.timezone", "");
        return tz.length() > 0 ? tz : TimeZone.getDefault().getID();
    }

    public static void setHome(String dir) {
        home = dir;
    }

    /**
     * 装载logback日志配置；没有logback类库时返回false
     */
    public static boolean loadLogConfig(File file) {
        logger.error("没有logback类库，无法装载日志配置：{}", file);
        return false;
    }
}
