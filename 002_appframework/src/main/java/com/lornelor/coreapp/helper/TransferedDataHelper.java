package com.lornelor.coreapp.helper;

import com.lornelor.appframework.helper.ParentHelper;
import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.TransferedData;

import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TransferedDataHelper 用于查询数据传输引擎中已发送的数据(TRANSFERED_DATA)。
 */
public class TransferedDataHelper extends ParentHelper<TransferedData> {
    private static final Logger logger = LoggerFactory.getLogger(TransferedDataHelper.class);

    public TransferedDataHelper() {
        super();
    }

    public TransferedData get(String dataId) throws FWException {
        try {
            TransferedData item = new TransferedData();
            item.setPrimaryKey(dataId);
            return get(item);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * 有数据属于该数据类型时返回true。
     */
    public boolean isDataTypeUsed(String dataTypeId) throws FWException {
        try {
            return exists(makeQuery("SELECT DATA_ID FROM TRANSFERED_DATA WHERE DATA_TYPE=?",
                    new String[]{dataTypeId}, new int[]{Types.INTEGER}));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    /**
     * userId是数据dataId的发送者时返回true。
     */
    public boolean isOwnedByUser(String dataId, String userId) throws FWException {
        try {
            return exists(makeQuery("SELECT DATA_ID FROM TRANSFERED_DATA WHERE DATA_ID=? AND SENDER_ID=?",
                    new String[]{dataId, userId}, new int[]{Types.INTEGER, Types.VARCHAR}));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    @Override
    public final Class<?> getDataClass() {
        return com.lornelor.coreapp.data.TransferedData.class;
    }
}
