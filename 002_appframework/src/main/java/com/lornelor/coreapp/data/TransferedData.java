/*
 * Row object for TRANSFERED_DATA: one sent item with its data type, sender and title. getDataType
 * returns the DATA_TYPE column as a string, the same form of id that DataTypeHelper.get takes.
 */
package com.lornelor.coreapp.data;

import com.lornelor.appframework.data.ParentObject;

import java.sql.Types;

/**
 * 数据传输引擎中已发送的数据，接收者存放在TRANSFER_TO_USERS中
 */
public class TransferedData extends ParentObject
{
    public final static long serialVersionUID = 1L;

    private int DATA_ID                    = 0;
    /**
     * Stored as INTEGER but read back as a string, like every ParentObject value.
     */
    private int DATA_TYPE                  = 1;
    private int SENDER_ID                  = 2;
    private int TITLE                      = 3;

    private int NUMPARAMETERS              = 4;

    public TransferedData(){
        super();
        setTableName("TRANSFERED_DATA");
        setSequenceName("S_TRANSFERED_DATA_ID");
        setParameterNames(new String[]{"DATA_ID","DATA_TYPE","SENDER_ID","TITLE"});
        setParameters(new String[NUMPARAMETERS]);
        setParameterTypes(new int[NUMPARAMETERS]);
        setParameterType(DATA_ID,Types.INTEGER);
        setParameterType(DATA_TYPE,Types.INTEGER);
        setParameterType(SENDER_ID,Types.INTEGER);
        setParameterType(TITLE,Types.VARCHAR);
    }

    /**
     * 获取数据类型ID
     * @return 数据类型ID
     */
    public String getDataType(){
        return getParameter(DATA_TYPE);
    }
}
