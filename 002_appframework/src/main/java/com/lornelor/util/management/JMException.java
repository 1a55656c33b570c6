/*
 * Checked exception of MBeanServerFactory carrying the underlying cause; it shares its simple name
 * with javax.management.JMException.
 */
package com.lornelor.util.management;

/**
 * JMX操作异常（MBean名称不合法、重复注册、注册失败等）
 */
public class JMException extends Exception {
    private static final long serialVersionUID = 1L;

    public JMException(String message, Throwable cause) {
        super(message, cause);
    }
}
