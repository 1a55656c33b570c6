/*
 * Lazily created singleton around the platform MBeanServer that takes MBean names as strings and
 * parses them into ObjectName. Both bad names and the server's checked failures are rethrown as
 * this package's JMException, with the name in the message.
 */
package com.lornelor.util.management;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * 平台MBeanServer的包装，MBean名称用字符串表示
 */
public class MBeanServerFactory {
    private static MBeanServerFactory g_instance;

    private final MBeanServer m_server;

    private MBeanServerFactory(MBeanServer server) {
        m_server = server;
    }

    /**
     * 取得平台MBeanServer的包装
     * @return
     */
    public static synchronized MBeanServerFactory getMBeanServer() {
        // The synchronized method makes concurrent first calls create only one wrapper, and every
        // caller shares the same platform server.
        if (g_instance == null) {
            g_instance = new MBeanServerFactory(ManagementFactory.getPlatformMBeanServer());
        }
        return g_instance;
    }

    public boolean isRegistered(String strObjectName) throws JMException {
        return m_server.isRegistered(toObjectName(strObjectName));
    }

    public void registerMBean(Object mbean, String strObjectName) throws JMException {
        try {
            m_server.registerMBean(mbean, toObjectName(strObjectName));
        } catch (javax.management.JMException e) {
            // Fully qualified because the package's own JMException hides the javax one;
            // already-registered and non-compliant beans are reported here.
            throw new JMException("注册MBean失败：" + strObjectName + " " + e.getMessage(), e);
        }
    }

    public void unregisterMBean(String strObjectName) throws JMException {
        try {
            m_server.unregisterMBean(toObjectName(strObjectName));
        } catch (javax.management.JMException e) {
            throw new JMException("注销MBean失败：" + strObjectName + " " + e.getMessage(), e);
        }
    }

    private static ObjectName toObjectName(String strObjectName) throws JMException {
        try {
            return new ObjectName(strObjectName);
        } catch (MalformedObjectNameException e) {
            throw new JMException("MBean名称不合法：" + strObjectName + " " + e.getMessage(), e);
        } catch (NullPointerException e) {
            throw new JMException("MBean名称为空", e);
        }
    }
}
