/*
 * Reads sent records from TRANSFERED_DATA through the inherited CoreHelper queries: a lookup by
 * data ID, whether a data type is in use, and whether a user is the sender.
 */
package com.lornelor.coreapp.helper;

import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.TransferedData;

import java.sql.Types;

/**
 * TransferedDataHelper 用于查询数据传输引擎中已发送的数据(TRANSFERED_DATA)。
 */
public class TransferedDataHelper extends CoreHelper<TransferedData> {

    public TransferedDataHelper() {
        super();
    }

    public TransferedData get(String dataId) throws FWException {
        return getById(new TransferedData(), dataId);
    }

    /**
     * 有数据属于该数据类型时返回true。
     */
    public boolean isDataTypeUsed(String dataTypeId) throws FWException {
        // The type ID is bound as an integer, and any matching row makes the result true.
        return exists("SELECT DATA_ID FROM TRANSFERED_DATA WHERE DATA_TYPE=?", dataTypeId, Types.INTEGER);
    }

    /**
     * userId是数据dataId的发送者时返回true。
     */
    public boolean isOwnedByUser(String dataId, String userId) throws FWException {
        // Parameters pair in order with the type array: dataId is bound as an integer for DATA_ID,
        // and userId as text for SENDER_ID.
        return exists("SELECT DATA_ID FROM TRANSFERED_DATA WHERE DATA_ID=? AND SENDER_ID=?",
                new String[]{dataId, userId}, new int[]{Types.INTEGER, Types.VARCHAR});
    }

    @Override
    public final Class<?> getDataClass() {
        return com.lornelor.coreapp.data.TransferedData.class;
    }
}
