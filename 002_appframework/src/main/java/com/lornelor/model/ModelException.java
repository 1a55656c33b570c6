/*
 * Wraps database and model failures in an unchecked exception; the cause-only constructor copies
 * the cause's message, or uses null when no cause is given.
 */
package com.lornelor.model;

/**
 * 数据模型异常。不受检查，模型的调用方可不声明
 */
public class ModelException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ModelException(String message) {
        super(message);
    }

    public ModelException(String message, Throwable cause) {
        super(message, cause);
    }

    public ModelException(Throwable cause) {
        super(cause != null ? cause.getMessage() : null, cause);
    }
}
