/*
 * Stand-in: a small working replacement for the unavailable Jimi image library (Sun, not served by any
 * registry). Only the members this project calls are here; the work is done with javax.imageio.
 */
package com.sun.jimi.core;

/**
 * Raised when an image cannot be read or written.
 */
public class JimiException extends Exception {

    private static final long serialVersionUID = 1L;

    public JimiException(String message) {
        super(message);
    }

    public JimiException(String message, Throwable cause) {
        super(message, cause);
    }
}
