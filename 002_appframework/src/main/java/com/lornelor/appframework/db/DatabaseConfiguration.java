/*
 * Builds the database connection pools from configuration: a base pool, a main application pool,
 * and any extra application pools whose keys carry a name between app.db and .pool.name. For each
 * pool, load reads the driver, url, read-only url, username, password, size, spare and timeout
 * settings under the matching prefix and hands them to DBPoolManager. Pools are set up in that
 * order, and each name goes to DBPoolManager.remove before DBPoolManager.init.
 */
package com.lornelor.appframework.db;

import com.lornelor.appframework.db.pool.DBPoolManager;
import com.lornelor.appframework.util.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库配置
 *
 */
public class DatabaseConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(DatabaseConfiguration.class);

    /**
     * 载入配置文件信息
     */
    public static void load() {
        String strAppPoolName;
        // The base and main app pools are set up only when their name key is present, and these
        // names are used as read, without the trim and empty check the extra pools get. Missing
        // text settings default to an empty string, and missing size, spare and timeout to -1.
        String strBasePoolName = Configuration.get("base.db.pool.name");
        if (strBasePoolName != null) {
            DBPoolManager.remove(strBasePoolName);
            logger.debug("初始化基础数据库：{}", strBasePoolName);
            DBPoolManager.init(strBasePoolName, Configuration.get("base.db.driver", ""), Configuration.get("base.db.url",
                    ""), Configuration.get("base.db.url_readonly", ""), Configuration.get("base.db.username",
                    ""), Configuration.get("base.db.password", ""), Configuration.get("base.db.pool.size",
                    -1), Configuration.get("base.db.pool.spare", -1), Configuration.get("base.db.pool.timeout",
                    -1L));
        }

        strAppPoolName = Configuration.get("app.db.pool.name");
        if (strAppPoolName != null) {
            DBPoolManager.remove(strAppPoolName);
            logger.debug("初始化应用数据库：{}", strAppPoolName);
            DBPoolManager.init(strAppPoolName, Configuration.get("app.db.driver", ""), Configuration.get("app.db.url",
                    ""), Configuration.get("app.db.url_readonly", ""), Configuration.get("app.db.username",
                    ""), Configuration.get("app.db.password", ""), Configuration.get("app.db.pool.size",
                    -1), Configuration.get("app.db.pool.spare", -1), Configuration.get("app.db.pool.timeout",
                    -1L));
        }

        String[] arrayKeyName = Configuration.getKey("app.db");

        if (arrayKeyName != null) {
            for (int n = 0; n < arrayKeyName.length; n++) {
                // Index 6 is the first character after the six-character prefix app.db, so
                // requiring a non-dot there excludes app.db.pool.name itself, and length over 16
                // demands at least one character before .pool.name; app.db2.pool.name has length
                // 17 and charAt(6) is '2', so it qualifies.
                if (arrayKeyName[n].length() > 16 && arrayKeyName[n].charAt(6) != '.' && arrayKeyName[n]
                        .endsWith(".pool.name")) {

                    strAppPoolName = Configuration.get(arrayKeyName[n]);
                    if (strAppPoolName != null
                            && (strAppPoolName = strAppPoolName.trim()).length() > 0) {
                        // Takes the text between app.db and the ten-character suffix; for
                        // app.db2.pool.name this is substring(6, 7), giving "2", so settings come
                        // from app.db2.driver, app.db2.url and so on.
                        String strDBName = arrayKeyName[n].substring(6, arrayKeyName[n].length() - 10);
                        DBPoolManager.remove(strAppPoolName);
                        logger.info("初始化应用其他数据库：{} 池名称：{}", strDBName, strAppPoolName);
                        DBPoolManager.init(strAppPoolName, Configuration.get("app.db" + strDBName + ".driver", ""),
                                Configuration.get("app.db" + strDBName + ".url", ""), Configuration.get(
                                        "app.db" + strDBName + ".url_readonly", ""), Configuration.get(
                                        "app.db" + strDBName + ".username", ""), Configuration.get(
                                        "app.db" + strDBName + ".password", ""), Configuration.get(
                                        "app.db" + strDBName + ".pool.size", -1), Configuration.get(
                                        "app.db" + strDBName + ".pool.spare", -1), Configuration.get(
                                        "app.db" + strDBName + ".pool.timeout", -1L));
                    }
                }
            }
        }
    }

}
