/*
 * Row object for DATA_TYPES, describing one transfer data type: its application, whether it is
 * dispatched to departments, and how imported packages are decoded. The flag columns are INTEGER
 * but come back as strings. isToDept turns "1" into true, while the decode getters return the raw
 * string for callers to compare.
 */
package com.lornelor.coreapp.data;

import com.lornelor.appframework.data.ParentObject;

import java.sql.Types;

/**
 * 数据传输引擎的数据类型对象
 * 说明该类数据所属应用、是否派发到机构以及导入时的解包方式
 */
public class DataType extends ParentObject
{
    public final static long serialVersionUID = 1L;

    /**
     * These indices must line up with the column names given at construction.
     */
    private int TYPE_ID                    = 0;
    private int TYPE_NAME                  = 1;
    private int APP_ID                     = 2;
    private int IS_TO_DEPT                 = 3;
    private int DECODE_ENABLED             = 4;
    private int DECODE_IMMEDIATELY         = 5;
    private int DECODE_METHOD              = 6;

    private int NUMPARAMETERS              = 7;

    public DataType(){
        super();
        setTableName("DATA_TYPES");
        setSequenceName("S_DATA_TYPE_ID");
        setParameterNames(new String[]{"TYPE_ID","TYPE_NAME","APP_ID","IS_TO_DEPT",
            "DECODE_ENABLED","DECODE_IMMEDIATELY","DECODE_METHOD"
        });
        setParameters(new String[NUMPARAMETERS]);
        setParameterTypes(new int[NUMPARAMETERS]);
        setParameterType(TYPE_ID,Types.INTEGER);
        setParameterType(TYPE_NAME,Types.VARCHAR);
        setParameterType(APP_ID,Types.INTEGER);
        setParameterType(IS_TO_DEPT,Types.INTEGER);
        setParameterType(DECODE_ENABLED,Types.INTEGER);
        setParameterType(DECODE_IMMEDIATELY,Types.INTEGER);
        setParameterType(DECODE_METHOD,Types.VARCHAR);
    }

    /**
     * 获取该类数据所属的应用ID
     * @return 应用ID
     */
    public String getAppId(){
        return getParameter(APP_ID);
    }

    /**
     * 是否派发到机构
     * @return true-派发到机构
     */
    public boolean isToDept(){
        // Any value other than "1", including null for an unset column, reads as false.
        return "1".equals(getParameter(IS_TO_DEPT));
    }

    /**
     * 是否需要解包 "1"：需要
     * @return 解包标志
     */
    public String getDecodeEnabled(){
        return getParameter(DECODE_ENABLED);
    }

    /**
     * 解包时机 "1"：导入时立刻解包 "0"：延迟解包
     * @return 解包时机
     */
    public String getDecodeImmediately(){
        return getParameter(DECODE_IMMEDIATELY);
    }

    /**
     * 解包实现类（PackageDecodeInterface的实现类全名）
     * @return 类名
     */
    public String getDecodeMethod(){
        // Returns only the class name string; this object neither loads nor checks that class.
        return getParameter(DECODE_METHOD);
    }
}
