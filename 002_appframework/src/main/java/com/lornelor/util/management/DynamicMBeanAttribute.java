/*
 * One attribute of DynamicMBeanAbstract2: its name is the lookup key and its info goes into
 * MBeanInfo. Reads and writes are handed the target object on each call rather than holding it.
 */
package com.lornelor.util.management;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.ReflectionException;

/**
 * DynamicMBeanAbstract2的一个属性：名称、描述及对目标对象的读写
 */
public interface DynamicMBeanAttribute<T> {
    public String getName();

    public MBeanAttributeInfo getMBeanAttributeInfo();

    public Object getAttribute(T object) throws AttributeNotFoundException, MBeanException, ReflectionException;

    public void setAttribute(T object, Object value);
}
