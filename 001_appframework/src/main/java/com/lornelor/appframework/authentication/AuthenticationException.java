/*
 * Checked exception that carries an int category next to its message; constructors without a
 * category pass 0, and the cause-based constructors copy the cause's message.
 */
package com.lornelor.appframework.authentication;

/**
 * 验证异常，type为错误类型（如2为数据异常，4为IP被屏蔽），未指定时为0
 */
public class AuthenticationException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int type;

    public AuthenticationException(String message) {
        this(message, 0);
    }

    public AuthenticationException(String message, int type) {
        super(message);
        this.type = type;
    }

    public AuthenticationException(Throwable cause) {
        this(cause, 0);
    }

    public AuthenticationException(Throwable cause, int type) {
        // A null cause yields a null message rather than failing.
        super(cause != null ? cause.getMessage() : null, cause);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
