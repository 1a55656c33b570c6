/*
 * A Relation links an owner to an ordered list of Data objects through rows in M_RELATION_DATA,
 * and stores its own type in the REL_TYPE column. setData stages the IDs on an unsaved relation
 * after checking that each one exists. The first save writes them after the relation row itself,
 * and if a link insert fails, the relation is deleted again. getData reads the links back in
 * order, and deleteRelated clears them when the relation is deleted.
 */
package com.lornelor.model.relation;

import com.lornelor.appframework.db.DatabaseManager;
import com.lornelor.appframework.util.FWException;
import com.lornelor.model.BaseObject;
import com.lornelor.model.BaseObjectMgr;
import com.lornelor.model.ModelException;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.data.Data;
import com.lornelor.model.data.DataMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * 关系：所有者（_owner）与一个或多个资料之间的关联，如用户与角色
 */
public class Relation extends BaseObject {
    private static final long serialVersionUID = 1L;

    private int m_type;
    /** 未保存的关系所指向的资料ID */
    private List<Long> m_pendingDataIds;

    protected Relation(RelationMgr mgr) {
        super(mgr);
    }

    @Override
    protected char getObjectType() {
        return 'R';
    }

    @Override
    protected String[] getExtraColumns() {
        return new String[] {"REL_TYPE"};
    }

    @Override
    protected Object[] getExtraValues() {
        return new Object[] {m_type};
    }

    @Override
    protected void loadExtra(String[] row, int from) {
        // The column order follows getExtraColumns, and a null REL_TYPE reads as type 0.
        m_type = row[from] != null ? Integer.parseInt(row[from]) : 0;
    }

    public int getType() {
        return m_type;
    }

    public void setType(int type) {
        m_type = type;
    }

    /**
     * 设置未保存关系所指向的资料，保存时写入
     */
    boolean setData(Object dataId, Object[] moreDataIds) {
        // The first ID leads the list, so setData(3, [7]) stages [3, 7]. Every ID is checked
        // before anything is staged, so one missing or null ID fails and leaves the previous
        // pending list unchanged.
        List<Long> ids = new ArrayList<Long>();
        ids.add(toLong(dataId));
        for (int n = 0; moreDataIds != null && n < moreDataIds.length; n++) {
            ids.add(toLong(moreDataIds[n]));
        }
        DataMgr mgr = ModelFactory.getDataMgr(getProviderName());
        for (Long id : ids) {
            if (id == null || mgr.get(id) == null) {
                setErrorMessage("资料不存在：" + id);
                return false;
            }
        }
        m_pendingDataIds = ids;
        return true;
    }

    @Override
    public boolean save() {
        // Taken before super.save so that only the save which creates the relation writes the link
        // rows; later saves leave them alone.
        boolean isNew = !isLoad();
        if (!super.save()) {
            return false;
        }
        if (isNew && m_pendingDataIds != null) {
            try {
                for (int n = 0; n < m_pendingDataIds.size(); n++) {
                    // SEQ is the list position, 0 for the first ID, which the ORDER BY SEQ in
                    // getData restores.
                    BaseObjectMgr.update(getProviderName(), "INSERT INTO M_RELATION_DATA(RELATION_ID,DATA_ID,SEQ) VALUES(?,?,?)",
                        getObjectId(), m_pendingDataIds.get(n), n);
                }
            } catch (ModelException e) {
                setErrorMessage("保存失败：" + e.getMessage());
                // Removes the new relation again so that it does not remain with only some of its
                // links; the pending IDs stay set.
                delete();
                return false;
            }
            // Cleared only after every link has been written.
            m_pendingDataIds = null;
        }
        return true;
    }

    /**
     * 关系所指向的（仍存在的）资料
     */
    public Data[] getData() {
        List<Data> l = new ArrayList<Data>();
        // An unsaved relation has no ID and returns an empty array.
        if (getObjectId() != null) {
            DataMgr mgr = ModelFactory.getDataMgr(getProviderName());
            for (String[] row : BaseObjectMgr.query(getProviderName(),
                "SELECT DATA_ID FROM M_RELATION_DATA WHERE RELATION_ID=? ORDER BY SEQ", getObjectId())) {
                Data d = mgr.get(row[0]);
                // Links to data that no longer exists are skipped rather than treated as failures.
                if (d != null) {
                    l.add(d);
                }
            }
        }
        return l.toArray(new Data[l.size()]);
    }

    @Override
    protected void deleteRelated(DatabaseManager db) throws FWException {
        // Runs on the DatabaseManager passed in by the deletion.
        BaseObjectMgr.update(db, "DELETE FROM M_RELATION_DATA WHERE RELATION_ID=?", getObjectId());
    }

    @Override
    protected BaseObject newCopyTarget(String providerName) {
        // A copy is created by the target provider's RelationMgr.
        return ModelFactory.getRelationMgr(providerName).newObject();
    }
}
