/*
 * One operation of DynamicMBeanAbstract2, looked up by name and handed the target object together
 * with the JMX call's raw params and signature.
 */
package com.lornelor.util.management;

import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

/**
 * DynamicMBeanAbstract2的一个操作：名称、描述及对目标对象的调用
 */
public interface DynamicMBeanOperation<T> {
    public String getName();

    public MBeanOperationInfo getMBeanOperationInfo();

    public Object invoke(T object, Object[] params, String[] signature) throws MBeanException, ReflectionException;
}
