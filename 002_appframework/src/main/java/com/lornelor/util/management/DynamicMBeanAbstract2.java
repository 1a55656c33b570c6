/*
 * Dynamic MBean whose attributes and operations are arrays of descriptor objects, each reading,
 * writing or invoking on one target object fixed at construction. Every JMX request looks up its
 * descriptor by name in the arrays that getAttributes and getOperations answer. Those arrays are
 * asked for again on each call, and the MBeanInfo is built from the same arrays; no notifications
 * are offered.
 */
package com.lornelor.util.management;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

/**
 * 以属性、操作对象（通常是枚举）描述的动态MBean，读写与调用都作用于目标对象
 */
public abstract class DynamicMBeanAbstract2<T> extends DynamicMBeanAbstract {
    private final T m_object;

    /**
     * @param object 目标对象
     * @param strObjectName MBean名称
     * @param strDescription 描述
     */
    public DynamicMBeanAbstract2(T object, String strObjectName, String strDescription) {
        super(strObjectName, strDescription);
        m_object = object;
    }

    protected abstract DynamicMBeanAttribute<T>[] getAttributes();

    protected abstract DynamicMBeanOperation<T>[] getOperations();

    public T getObject() {
        return m_object;
    }

    /**
     * Linear search by exact, case-sensitive name; the first match wins, and null means a null
     * array or no match.
     */
    private DynamicMBeanAttribute<T> findAttribute(String strName) {
        DynamicMBeanAttribute<T>[] attrs = getAttributes();
        if (attrs != null) {
            for (DynamicMBeanAttribute<T> attr : attrs) {
                if (attr.getName().equals(strName)) {
                    return attr;
                }
            }
        }
        return null;
    }

    public Object getAttribute(String strName) throws AttributeNotFoundException, MBeanException, ReflectionException {
        DynamicMBeanAttribute<T> attr = findAttribute(strName);
        if (attr == null) {
            // Unknown names become the JMX not-found error, which the base class's bulk
            // getAttributes logs and skips.
            throw new AttributeNotFoundException(strName);
        }
        return attr.getAttribute(m_object);
    }

    protected void setAttribute(String strName, Object value) {
        DynamicMBeanAttribute<T> attr = findAttribute(strName);
        // A write to an unknown attribute is ignored without error, so setAttributes reports it as
        // set.
        if (attr != null) {
            attr.setAttribute(m_object, value);
        }
    }

    public Object invoke(String strActionName, Object[] params, String[] signature)
            throws MBeanException, ReflectionException {
        DynamicMBeanOperation<T>[] ops = getOperations();
        if (ops != null) {
            for (DynamicMBeanOperation<T> op : ops) {
                // Only the name is compared; params and signature go to the first operation with
                // that name, which must itself tell overloads apart.
                if (op.getName().equals(strActionName)) {
                    return op.invoke(m_object, params, signature);
                }
            }
        }
        // Reached when no operation matched or the array is null.
        throw new ReflectionException(new NoSuchMethodException(strActionName), "没有操作：" + strActionName);
    }

    protected MBeanAttributeInfo[] getMBeanAttributeInfos() {
        DynamicMBeanAttribute<T>[] attrs = getAttributes();
        // A null array yields an empty info array, so MBeanInfo never receives null.
        MBeanAttributeInfo[] infos = new MBeanAttributeInfo[attrs != null ? attrs.length : 0];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = attrs[i].getMBeanAttributeInfo();
        }
        return infos;
    }

    protected MBeanOperationInfo[] getMBeanOperationInfos() {
        DynamicMBeanOperation<T>[] ops = getOperations();
        MBeanOperationInfo[] infos = new MBeanOperationInfo[ops != null ? ops.length : 0];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = ops[i].getMBeanOperationInfo();
        }
        return infos;
    }

    protected MBeanNotificationInfo[] getMBeanNotificationInfos() {
        return new MBeanNotificationInfo[0];
    }
}
