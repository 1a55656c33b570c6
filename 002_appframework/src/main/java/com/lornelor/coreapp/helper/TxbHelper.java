/*
 * Walks the address-book tree in TXB, where groups and entries are linked by PARENT_ID. Each
 * public method passes a WHERE clause to one of two private wrappers. One wrapper lists the
 * matching rows sorted by TXB_ID. The other tests whether any row matches a group ID bound as an
 * integer.
 */
package com.lornelor.coreapp.helper;

import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.Txb;

import java.sql.Types;
import java.util.List;

/**
 * TxbHelper 用于查询通讯簿(TXB)。通讯组(IS_GROUP为1)与条目在同一棵树中，
 * 第一级通讯组的PARENT_ID为0。
 */
public class TxbHelper extends CoreHelper<Txb> {

    public TxbHelper() {
        super();
    }

    private List<Txb> find(String where, String[] values) throws FWException {
        // ORDER BY is appended here, so every list comes back in TXB_ID order. The type array
        // comes from varchars, sized to the number of bound values.
        return find(new Txb(), where + " ORDER BY TXB_ID", values, varchars(values.length));
    }

    private boolean exists(String where, String groupId) throws FWException {
        return exists("SELECT TXB_ID FROM TXB" + where, groupId, Types.INTEGER);
    }

    /**
     * 获取owner的第一级通讯组。
     */
    public List<Txb> getFirstLevelTxbGroup(String owner) throws FWException {
        return find(" WHERE PARENT_ID=0 AND IS_GROUP=1 AND OWNER=?", new String[]{owner});
    }

    /**
     * 获取直接下级通讯组。
     */
    public List<Txb> getChildGroups(String groupId) throws FWException {
        return find(" WHERE PARENT_ID=? AND IS_GROUP=1", new String[]{groupId});
    }

    /**
     * 获取直接下级通讯组和条目。
     */
    public List<Txb> getChildren(String groupId) throws FWException {
        return find(" WHERE PARENT_ID=?", new String[]{groupId});
    }

    /**
     * 通讯组没有下级通讯组时返回true。
     */
    public boolean isLastLevelGroup(String groupId) throws FWException {
        // Also true for an unknown group ID, because no row then has it as parent.
        return !exists(" WHERE PARENT_ID=? AND IS_GROUP=1", groupId);
    }

    /**
     * 通讯组直接包含条目时返回true。
     */
    public boolean hasItemsOfGroup(String groupId) throws FWException {
        return exists(" WHERE PARENT_ID=? AND IS_GROUP=0", groupId);
    }

    @Override
    public final Class<?> getDataClass() {
        return com.lornelor.coreapp.data.Txb.class;
    }
}
