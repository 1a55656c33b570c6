/*
 * Exposes this library's fixed revision number through a static getter only.
 */
package com.lornelor;

/**
 * 基础库的版本信息
 */
public class Build {
    /**
     * 本基础库的修订号，Platform要求不低于313
     */
    private static final int REVISION = 313;

    private Build() {
    }

    public static int getRevision() {
        return REVISION;
    }
}
