/*
 * Lists the operations a permission key can name. get matches a trimmed name without regard to
 * case, so " Read" gives READ and "write" gives null.
 */
package com.lornelor.model.rbac;

/**
 * 对资源的操作方式
 */
public enum Operation {
    READ, CREATE, UPDATE, DELETE, EXECUTE;

    /**
     * 按名称（不区分大小写）取操作，无法识别时返回null
     */
    public static Operation get(String name) {
        if (name != null) {
            for (Operation op : values()) {
                if (op.name().equalsIgnoreCase(name.trim())) {
                    return op;
                }
            }
        }
        return null;
    }
}
