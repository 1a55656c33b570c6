/*
 * Maps an IPv4 address to an area and a location using ranges loaded once, on the first valid
 * lookup, from a text file or a classpath resource. search combines a binary search over ranges
 * sorted by start with a backward scan, so nested ranges resolve to the nearest enclosing one. A
 * failed load stores empty lists, so later searches return the unknown area without retrying.
 */
package com.lornelor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.lornelor.appframework.util.Configuration;

/**
 * IP地址所在地查询。数据是UTF-8文本文件，每行“起始IP 结束IP 地区 [位置]”，#开头为注释；
 * 文件由配置system.ip.localizer.file指定（文件路径或类路径资源），缺省为类路径的iplocation.txt。
 * 数据在第一次查询时加载。
 */
public class IPLocalizer {
    private static final Logger logger = LoggerFactory.getLogger(IPLocalizer.class);

    public static final String CONFIG_KEY_FILE = "system.ip.localizer.file";
    public static final String DEFAULT_FILE = "/iplocation.txt";
    /**
     * 查不到时的地区
     */
    public static final String UNKNOWN_AREA = "未知地区";

    /**
     * Each element is {start, end, locations index}. A non-null value signals that loading has
     * finished, which is why load assigns it last.
     */
    private static List<long[]> g_ranges;
    private static List<String[]> g_locations;

    private IPLocalizer() {
    }

    /**
     * 查询IP地址所在地
     * @param strIP IPv4地址，如192.168.0.1
     * @return 两个元素：[0]地区，[1]位置（可为空串）；查不到时为{UNKNOWN_AREA, ""}
     */
    public static String[] search(String strIP) {
        // Invalid input gives -1, which skips loading and goes straight to the unknown result.
        long ip = toLong(strIP);
        if (ip >= 0) {
            load();
            // 区间按起始IP排序，找起始IP不大于ip的最后一个区间
            int lo = 0, hi = g_ranges.size() - 1, found = -1;
            while (lo <= hi) {
                // Example: with starts 10, 20 and 30, an ip of 25 ends with found=1, the range
                // starting at 20. An ip below every start leaves found at -1, and the scan below
                // does nothing.
                int mid = (lo + hi) >>> 1;
                if (g_ranges.get(mid)[0] <= ip) {
                    found = mid;
                    lo = mid + 1;
                } else {
                    hi = mid - 1;
                }
            }
            // 区间可嵌套（大段中含小段），向前找包含ip的最近区间
            for (int i = found; i >= 0; i--) {
                if (g_ranges.get(i)[1] >= ip) {
                    String[] loc = g_locations.get((int) g_ranges.get(i)[2]);
                    return new String[] { loc[0], loc[1] };
                }
            }
        }
        return new String[] { UNKNOWN_AREA, "" };
    }

    /**
     * IPv4地址转为数值，不合法时返回-1
     */
    static long toLong(String strIP) {
        if (strIP == null) {
            return -1;
        }
        String[] parts = strIP.trim().split("\\.");
        if (parts.length != 4) {
            return -1;
        }
        long result = 0;
        for (String part : parts) {
            try {
                int n = Integer.parseInt(part);
                if (n < 0 || n > 255) {
                    return -1;
                }
                result = (result << 8) | n;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return result;
    }

    /**
     * synchronized so concurrent first lookups load only once; later callers return at the null
     * check.
     */
    private static synchronized void load() {
        if (g_ranges != null) {
            return;
        }
        List<long[]> ranges = new ArrayList<long[]>();
        List<String[]> locations = new ArrayList<String[]>();
        String name = Configuration.get(CONFIG_KEY_FILE, DEFAULT_FILE);
        if (name.length() == 0) {
            name = DEFAULT_FILE;
        }
        InputStream in = null;
        try {
            File file = new File(name);
            // An existing regular file at that path wins; otherwise the name is looked up as a
            // classpath resource.
            if (file.isFile()) {
                in = new FileInputStream(file);
            } else {
                in = Util.getResourceAsStream(name, IPLocalizer.class, new URL[1]);
            }
            if (in == null) {
                logger.error("找不到IP地址数据：{}", name);
            } else {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                int nLine = 0;
                while ((line = reader.readLine()) != null) {
                    nLine++;
                    line = line.trim();
                    if (line.length() == 0 || line.charAt(0) == '#') {
                        continue;
                    }
                    // Splitting into at most four fields lets the location column contain spaces.
                    // A line with fewer than three fields, or with end below start, is logged and
                    // skipped.
                    String[] fields = line.split("\\s+", 4);
                    long start = fields.length >= 3 ? toLong(fields[0]) : -1;
                    long end = fields.length >= 3 ? toLong(fields[1]) : -1;
                    if (start < 0 || end < start) {
                        logger.warn("IP地址数据{}第{}行格式不正确：{}", name, nLine, line);
                        continue;
                    }
                    // The location index is captured before sorting, so reordering the ranges
                    // later keeps each one pointing at its own location.
                    ranges.add(new long[] { start, end, locations.size() });
                    locations.add(new String[] { fields[2], fields.length > 3 ? fields[3] : "" });
                }
                logger.info("加载IP地址数据{}：{}条", name, ranges.size());
            }
        } catch (IOException e) {
            logger.error("读取IP地址数据{}失败：{}", name, e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        Collections.sort(ranges, new Comparator<long[]>() {
            public int compare(long[] a, long[] b) {
                return a[0] < b[0] ? -1 : (a[0] > b[0] ? 1 : 0);
            }
        });
        g_locations = locations;
        g_ranges = ranges;
    }
}
