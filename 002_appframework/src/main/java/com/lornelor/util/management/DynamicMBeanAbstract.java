/*
 * Base for dynamic MBeans whose attributes, operations and notifications a subclass describes and
 * handles, plus a way to put the bean on the platform MBeanServer under a string name.
 * getMBeanInfo gathers the subclass's descriptions, and the bulk attribute methods loop over
 * single reads and writes. registerMBean and unregisterMBean go through MBeanServerFactory and
 * turn any failure into a logged false. The no-argument constructor leaves the name null, so
 * registering then returns false unless getMBeanName is overridden.
 */
package com.lornelor.util.management;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 动态MBean的基类：子类给出属性、操作和通知的描述及其读写与调用，
 * registerMBean()以getMBeanName()的名称注册到平台MBeanServer（同名的先注销）。
 */
public abstract class DynamicMBeanAbstract implements DynamicMBean {
    private static final Logger logger = LoggerFactory.getLogger(DynamicMBeanAbstract.class);

    private String m_strMBeanName;
    private String m_strDescription;

    protected DynamicMBeanAbstract() {
    }

    /**
     * @param strMBeanName MBean名称（ObjectName字符串）
     * @param strDescription 描述
     */
    protected DynamicMBeanAbstract(String strMBeanName, String strDescription) {
        m_strMBeanName = strMBeanName;
        m_strDescription = strDescription;
    }

    /**
     * 注册用的MBean名称，子类可覆盖
     * @return
     */
    protected String getMBeanName() {
        return m_strMBeanName;
    }

    protected String getDescription() {
        // Falls back to the class name, so MBeanInfo always gets a non-null description.
        return m_strDescription != null ? m_strDescription : getClass().getName();
    }

    protected abstract MBeanOperationInfo[] getMBeanOperationInfos();

    protected abstract MBeanAttributeInfo[] getMBeanAttributeInfos();

    protected abstract MBeanNotificationInfo[] getMBeanNotificationInfos();

    /**
     * 设置属性值
     * @param strName 属性名
     * @param value 值
     */
    protected abstract void setAttribute(String strName, Object value);

    /**
     * 注册到平台MBeanServer，已有同名MBean时先注销；失败只记录日志
     * @return 是否成功
     */
    public boolean registerMBean() {
        String name = getMBeanName();
        try {
            MBeanServerFactory server = MBeanServerFactory.getMBeanServer();
            // Unregistering first lets a new instance replace one left under the same name,
            // instead of failing with the server's already-registered error.
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
                logger.info("MBean重复注册，覆盖原有的：{}", name);
            }
            server.registerMBean(this, name);
            return true;
        } catch (Throwable e) {
            // Throwable is caught, so a bad name or a refused registration never reaches the
            // caller; it is logged at info level and the answer is false.
            logger.info("JMX registration error: {}\nContinuing...", e.getMessage());
            return false;
        }
    }

    /**
     * 从平台MBeanServer注销；失败只记录日志
     * @return 是否成功
     */
    public boolean unregisterMBean() {
        String name = getMBeanName();
        try {
            MBeanServerFactory server = MBeanServerFactory.getMBeanServer();
            // An absent name counts as success, so calling this twice, or before registering,
            // still returns true.
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
            }
            return true;
        } catch (Throwable e) {
            logger.info("JMX unregistration error: {}", e.getMessage());
            return false;
        }
    }

    public MBeanInfo getMBeanInfo() {
        // Built anew on each call, so a JMX client always sees what the subclass answers now; no
        // constructors are advertised.
        return new MBeanInfo(getClass().getName(), getDescription(), getMBeanAttributeInfos(),
                new MBeanConstructorInfo[0], getMBeanOperationInfos(), getMBeanNotificationInfos());
    }

    public void setAttribute(Attribute attribute)
            throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        // The JMX entry point goes to the subclass's name-and-value method, and unchecked
        // exceptions from it pass on to the caller.
        setAttribute(attribute.getName(), attribute.getValue());
    }

    public AttributeList getAttributes(String[] attributes) {
        AttributeList list = new AttributeList();
        for (String name : attributes) {
            try {
                // An attribute whose read throws is logged at debug and left out, so the result
                // can be shorter than the request: for ["A","B"] with B unknown, only A comes
                // back.
                list.add(new Attribute(name, getAttribute(name)));
            } catch (Exception e) {
                logger.debug("读取MBean属性{}失败：{}", name, e.getMessage());
            }
        }
        return list;
    }

    public AttributeList setAttributes(AttributeList attributes) {
        AttributeList list = new AttributeList();
        for (Attribute attr : attributes.asList()) {
            try {
                setAttribute(attr);
                // Only attributes set without an exception are added, so the returned list tells
                // the caller which writes took effect.
                list.add(attr);
            } catch (Exception e) {
                logger.debug("设置MBean属性{}失败：{}", attr.getName(), e.getMessage());
            }
        }
        return list;
    }
}
