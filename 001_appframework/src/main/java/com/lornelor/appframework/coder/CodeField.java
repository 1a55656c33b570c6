/*
 * Holds one table column's description for code generation and derives names and categories from
 * it. The constructor fixes the index, column name, database type and a type code from the TYPE_
 * constants; the caller sets the idCol and firstSearchCol flags afterwards. Field names come from
 * getLowerCaseColName, and method names come from getUpperCaseColName through getMethodName. The
 * audit-column tests compare the camel-cased name against the COL_NAME_ constants, ignoring case.
 */
package com.lornelor.appframework.coder;

/**
 * 用以存储字段信息<br> 包括：字段名、字段类型
 * 
 */
public class CodeField {

    /** 数据库-创建时间 */
    protected static final String COL_NAME_CREATE_TIME = "createtime";

    /** 数据库-最后修改人 */
    protected static final String COL_NAME_LAST_MODIFIED_BY = "lastmodifiedby";

    /** 数据库-最后修改日期 */
    protected static final String COL_NAME_LAST_MODIFIED_DATE = "lastmodifieddate";

    /** 数据库-当前级别号 */
    protected static final String COL_NAME_CURRENT_LEVEL = "currentlevel";

    /** 数据库-根节点标识 */
    protected static final String COL_NAME_ROOT_REF = "rootref";

    /** 数据库-是否最底层标识 */
    protected static final String COL_NAME_IS_LAST_LEVEL = "islastlevel";

    /** 图片字段前缀 */
    protected static final String COL_NAME_PIC_PREFIX = "PIC_";

    /** 图片字段后缀 */
    protected static final String COL_NAME_PIC_SUFFIX = "_PIC";

    /** 文件字段前缀 */
    protected static final String COL_NAME_FILE_PREFIX = "FILE_";

    /** 文件字段后缀 */
    protected static final String COL_NAME_FILE_SUFFIX = "_FILE";

    /**
     * Indexed by the TYPE_ constants, so colType must lie in 0 to 5; TYPE_CLOB maps to
     * "Types.VARCHAR", the same as TYPE_VARCHAR.
     */
    private static final String[] colTypeNames = new String[] {
            "Types.VARCHAR", "Types.DOUBLE", "Types.INTEGER",
            "Types.DATE", "Types.VARCHAR", "Types.BINARY" };

    /** 字符串类型 */
    protected static final int TYPE_VARCHAR = 0;

    /** 双精度型 */
    protected static final int TYPE_DOUBLE = 1;

    /** 整型 */
    protected static final int TYPE_INTEGER = 2;

    /** 日期型 */
    protected static final int TYPE_DATE = 3;

    /** 大型字符 */
    protected static final int TYPE_CLOB = 4;


    /** 大型字节 */
    protected static final int TYPE_BINARY = 5;

    private int index;

    private String colName;
    
    /**
     * Kept as given and only returned; colType drives every type test in this class.
     */
    private int colDataBaseType;

    private int colType;

    private boolean firstSearchCol = false;

    private boolean idCol = false;

    public CodeField(int index, String colName, int colDataBaseType, int colType) {
        this.index = index;
        this.colName = colName;
        this.colDataBaseType = colDataBaseType;
        this.colType = colType;
    }

    public int getIndex() {
        return this.index;
    }

    public String getColName() {
        return this.colName;
    }

    public String getColNameAllLowerCase() {
        return this.colName.toLowerCase();
    }
    public String getColNameAllUpperCase() {
        return this.colName.toUpperCase();
    }

    public int getColDataBaseType() {
        return this.colDataBaseType;
    }

    public int getColType() {
        return this.colType;
    }

    public final String getColTypeName() {
        return colTypeNames[getColType()];
    }

    /**
     * Lowercases the name, then removes each underscore and uppercases the letter after it. Trace
     * for USER_ROLE_ID: user_role_id, then userRole_id, then userRoleId, and because Id ends the
     * name it becomes userRoleID.
     */
    public final String getLowerCaseColName() {
        String colName = getColName().toLowerCase();
        int start = colName.indexOf("_");
        int next;
        // The loop runs only while an underscore sits after the first character, so a leading
        // underscore stops it. Each underscore must be followed by a character, otherwise
        // substring throws.
        while (start > 0) {
            colName = colName.substring(0, start)
                    + colName.substring(start + 1, start + 2).toUpperCase()
                    + colName.substring(start + 2);

            next = colName.indexOf("_");
            // "Id" at the end or right before the next underscore becomes "ID"
            if (start + 1 < colName.length() && colName.charAt(start) == 'I'
                    && colName.charAt(start + 1) == 'd') {
                // next is found after the join, so next == start + 2 means another underscore
                // directly follows the Id. For example, order_id_x gives orderID_x and then
                // orderIDX.
                if (next < 0 || next == start + 2) {
                    colName = colName.substring(0, start + 1)
                            + colName.substring(start + 1, start + 2)
                                    .toUpperCase() + colName.substring(start + 2);
                }
            }

            start = next;
        }

        return colName;
    }

    public final String getUpperCaseColName() {
        String colName = getColName();
        // Empty and one-character names are only uppercased.
        if (colName.length() <= 1) {
            return colName.toUpperCase();
        }

        // Unlike the field name, the first letter is capitalized: ORDER_ID gives Order_id and then
        // OrderId.
        colName = colName.substring(0, 1).toUpperCase()
                + colName.substring(1).toLowerCase();

        int start = colName.indexOf("_");
        while (start > 0) {
            colName = colName.substring(0, start)
                    + colName.substring(start + 1, start + 2).toUpperCase()
                    + colName.substring(start + 2);

            start = colName.indexOf("_");
        }

        // URL and URI are fully uppercased at either end of the name, so URL_PATH becomes URLPath
        // and IMAGEURL becomes ImageURL.
        if (colName.startsWith("Url")) {
            colName = "URL" + colName.substring(3);
        } else if(colName.startsWith("Uri")) {
            colName = "URI" + colName.substring(3);
        }

        if (colName.endsWith("Url") || colName.endsWith("url")) {
            colName = colName.substring(0, colName.length() - 3) + "URL";
        } else if(colName.endsWith("Uri") || colName.endsWith("uri")) {
            colName = colName.substring(0, colName.length() - 3) + "URI";
        }
        
        // A lowercase id ending is turned into Id, so USERID yields UserId; an existing Id ending
        // is left as it is.
        if (colName.endsWith("Id") || colName.endsWith("id")) {
            colName = colName.substring(0, colName.length() - 2) + "Id";
        }

        return colName;
    }

    /**
     * 获取方法名称<br> 当字段名称为Id时，返回IdString
     * 
     * @return String
     */
    public String getMethodName() {
        String tempMethodName = getUpperCaseColName();

        // A column named ID gives Id, which is replaced by IdString.
        if ("Id".equals(tempMethodName)) {
            return "IdString";
        }

        return tempMethodName;
    }

    public boolean canSearch() {
        // Columns at index 0 or 1 are never searchable, and neither are CLOB or binary columns.
        if (this.index > 1) {
            switch (getColType()) {
                case TYPE_CLOB:
                case TYPE_BINARY:
                    return false;
                default:
                    return true;
            }
        }
        return false;
    }

    public boolean isStringCol() {
        return getColType() == TYPE_VARCHAR;
    }

    public boolean isDoubleCol() {
        return getColType() == TYPE_DOUBLE;
    }

    public boolean isIntCol() {
        return getColType() == TYPE_INTEGER;
    }

    public boolean isDateCol() {
        return getColType() == TYPE_DATE;
    }

    /**
     * 字段名是否以"FILE_"、"_FILE"、"PIC_"、"_PIC"<br>
     * 
     * 当字段名称为以上四种之一并为String型时，认为其为文件列
     * 
     * @return boolean
     */
    public boolean isFileCol() {
        if (this.index > 1) {
            if (getColType() == TYPE_VARCHAR) {

                // Prefixes and suffixes are matched on the uppercased name, so pic_logo counts as
                // a file column.
                String colName = getColName().toUpperCase();
                if (colName.startsWith(COL_NAME_FILE_PREFIX)
                        || colName.endsWith(COL_NAME_FILE_SUFFIX)
                        || colName.startsWith(COL_NAME_PIC_PREFIX)
                        || colName.endsWith(COL_NAME_PIC_SUFFIX)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isIDCol() {
        return this.idCol;
    }

    public void setIsIDCol(boolean idCol) {
        this.idCol = idCol;
    }

    public boolean isClobCol() {
        return getColType() == TYPE_CLOB;
    }

    public boolean isBinaryCol() {
        return getColType() == TYPE_BINARY;
    }

    /**
     * 判断是否创建时间字段
     * 
     * @return
     */
    public boolean isCreateTimeCol() {
        // Because the camel-cased name is compared ignoring case, both CREATE_TIME and CREATETIME
        // match createtime.
        return COL_NAME_CREATE_TIME.equalsIgnoreCase(getLowerCaseColName());
    }

    /**
     * 判断是否最后修改人字段
     * 
     * @return
     */
    public boolean isLastModifyedByCol() {
        return COL_NAME_LAST_MODIFIED_BY
                .equalsIgnoreCase(getLowerCaseColName());
    }

    /**
     * 判断是否最后修改日期字段
     * 
     * @return
     */
    public boolean isLastModifyedDateCol() {
        return COL_NAME_LAST_MODIFIED_DATE
                .equalsIgnoreCase(getLowerCaseColName());
    }

    public boolean isCurrentLevelCol() {
        return COL_NAME_CURRENT_LEVEL.equalsIgnoreCase(getLowerCaseColName());
    }

    public boolean isRootRefCol() {
        return COL_NAME_ROOT_REF.equalsIgnoreCase(getLowerCaseColName());
    }

    public boolean isIsLastLevelCol() {
        return COL_NAME_IS_LAST_LEVEL.equalsIgnoreCase(getLowerCaseColName());
    }

    public void setFirstSearchCol(boolean flag) {
        this.firstSearchCol = flag;
    }

    public boolean getFirstSearchCol() {
        return this.firstSearchCol;
    }
}
