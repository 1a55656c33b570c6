/*
 * Logs system errors and emails them to the address configured as system.email.administrator, with
 * repeats held back. A shared map from title to last send time, guarded by its own lock, lets
 * concurrent callers drop a title already sent within REPEAT_INTERVAL unless forced. The mail
 * itself is sent outside the lock.
 */
package com.lornelor.util;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.lornelor.appframework.util.Configuration;
import com.lornelor.appframework.util.EmailManager;

/**
 * 系统通知：把错误消息用邮件发给系统管理员（配置system.email.administrator）
 */
public class SystemNotifyUtils {
    private static final Logger logger = LoggerFactory.getLogger(SystemNotifyUtils.class);

    /**
     * 同一标题的非强制通知，在此间隔（毫秒）内只发一次
     */
    public static final long REPEAT_INTERVAL = 10 * 60 * 1000L;

    private static final Map<String, Long> g_mapLastSent = new HashMap<String, Long>();

    private SystemNotifyUtils() {
    }

    /**
     * 发送系统错误消息给管理员
     * @param strTitle 标题
     * @param strMessage 内容
     * @param bForce 是否强制发送；否则同一标题在REPEAT_INTERVAL内只发一次
     */
    public static void sendSystemErrorMessage(String strTitle, String strMessage, boolean bForce) {
        // The error is always logged first, even when no mail goes out.
        logger.error("系统错误通知：{}\n{}", strTitle, strMessage);
        String strTo = Configuration.get("system.email.administrator");
        if (strTo == null || strTo.trim().length() == 0) {
            logger.warn("未配置system.email.administrator，系统错误通知不能发送：{}", strTitle);
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (g_mapLastSent) {
            Long last = g_mapLastSent.get(strTitle);
            // With the ten-minute interval, a second unforced call four minutes later is dropped,
            // while one eleven minutes later is sent.
            if (!bForce && last != null && now - last.longValue() < REPEAT_INTERVAL) {
                logger.debug("系统错误通知{}在{}内已发送过，本次不发送", strTitle, StringUtils.timeToStr(REPEAT_INTERVAL));
                return;
            }
            // The time is recorded before sending, so a failed send still holds back the same
            // title for the interval.
            g_mapLastSent.put(strTitle, now);
        }
        try {
            EmailManager.sendEmail(strTitle, strMessage, strTo);
        } catch (Exception e) {
            logger.error("发送系统错误通知失败：{}", e.getMessage(), e);
        }
    }
}
