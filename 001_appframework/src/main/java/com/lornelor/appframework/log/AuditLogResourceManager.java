/*
 * Turns a configured class name into a new AuditLogInterface instance by reflection, loading each
 * Class once and reusing it afterwards.
 */
package com.lornelor.appframework.log;

import com.lornelor.appframework.util.FWException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 管理审计日志类
 */
public class AuditLogResourceManager {
    private static final Logger logger = LoggerFactory.getLogger(AuditLogResourceManager.class);
    /**
     * Caches Class objects, not instances, so every call still creates a new object.
     */
    private static Map<String, Class<?>> classes = new HashMap<String, Class<?>>();

    /**
     * 根据审计日志类全名获取审计日志类
     * @param className 审计日志类全名
     * @return 审计日志类对象
     * @throws FWException 获取失败
     */
    public static AuditLogInterface getAuditLogClass(String className) throws FWException {
        Class<?> cls = classes.get(className);
        try {
            if (cls == null) {
                cls = Class.forName(className);
                classes.put(className, cls);
            }
            // newInstance needs an accessible no-arg constructor; a class that does not implement
            // AuditLogInterface fails this cast, which the catch below handles like any load
            // error.
            return (AuditLogInterface) cls.newInstance();
        } catch (Exception ex) {
            // Every failure is logged and rethrown as FWException, so callers never get null.
            logger.error("获取审计日志类：" + className + "失败：" + ex.getMessage(), ex);
            throw new FWException(ex);
        }
    }
}
