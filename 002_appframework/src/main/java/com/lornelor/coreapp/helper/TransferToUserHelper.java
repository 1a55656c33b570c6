/*
 * Answers one question against TRANSFER_TO_USERS: whether a given user is listed as a receiver of
 * a given data ID.
 */
package com.lornelor.coreapp.helper;

import com.lornelor.appframework.data.ParentObject;
import com.lornelor.appframework.util.FWException;

/**
 * TransferToUserHelper 用于查询已发送数据的接收者(TRANSFER_TO_USERS)。
 */
public class TransferToUserHelper extends CoreHelper<ParentObject> {

    public TransferToUserHelper() {
        super();
    }

    /**
     * userId是数据dataId的接收者时返回true。
     */
    public boolean isOwnedByUser(String dataId, String userId) throws FWException {
        // dataId and userId must both match the same row. No types are passed for the two values.
        return exists("SELECT DATA_ID FROM TRANSFER_TO_USERS WHERE DATA_ID=? AND USER_ID=?", new String[]{dataId, userId});
    }

    @Override
    public final Class<?> getDataClass() {
        return ParentObject.class;
    }
}
