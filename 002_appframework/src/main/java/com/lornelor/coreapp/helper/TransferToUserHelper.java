package com.lornelor.coreapp.helper;

import com.lornelor.appframework.data.ParentObject;
import com.lornelor.appframework.helper.ParentHelper;
import com.lornelor.appframework.util.FWException;

import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TransferToUserHelper 用于查询已发送数据的接收者(TRANSFER_TO_USERS)。
 */
public class TransferToUserHelper extends ParentHelper<ParentObject> {
    private static final Logger logger = LoggerFactory.getLogger(TransferToUserHelper.class);

    public TransferToUserHelper() {
        super();
    }

    /**
     * userId是数据dataId的接收者时返回true。
     */
    public boolean isOwnedByUser(String dataId, String userId) throws FWException {
        return exists("SELECT DATA_ID FROM TRANSFER_TO_USERS WHERE DATA_ID=? AND USER_ID=?", new String[]{dataId, userId});
    }

    /**
     * 执行带参数的存在性查询。
     */
    private boolean exists(String sql, String[] values) throws FWException {
        try {
            int[] types = new int[values.length];
            for (int i = 0; i < types.length; i++) {
                types[i] = Types.VARCHAR;
            }
            return exists(makeQuery(sql, values, types));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    @Override
    public final Class<?> getDataClass() {
        return ParentObject.class;
    }
}
