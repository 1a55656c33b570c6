/*
 * Represents a data object that uses only the base fields and is linked to catalogs through
 * M_CATALOG_DATA. Linking and unlinking are delegated to Catalog, so both sides share one set of
 * checks and messages. Deleting also clears its catalog links and M_RELATION_DATA rows.
 */
package com.lornelor.model.data;

import com.lornelor.appframework.db.DatabaseManager;
import com.lornelor.appframework.util.FWException;
import com.lornelor.model.BaseObject;
import com.lornelor.model.BaseObjectMgr;
import com.lornelor.model.ModelException;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.catalog.Catalog;
import com.lornelor.model.catalog.CatalogMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * 资料：可放在多个类别下
 */
public class Data extends BaseObject {
    private static final long serialVersionUID = 1L;

    protected Data(DataMgr mgr) {
        super(mgr);
    }

    @Override
    protected char getObjectType() {
        return 'D';
    }

    /**
     * 以指定ID保存新资料
     */
    boolean insertWithId(long id) {
        try {
            // Writes the row with the given id; GEN_TIME and MOD_TIME each read the clock
            // separately.
            BaseObjectMgr.update(getProviderName(),
                "INSERT INTO M_DATA(ID,NAME,OWNER_ID,STATUS,GEN_TIME,MOD_TIME) VALUES(?,?,?,?,?,?)",
                id, m_name, m_ownerId, m_status, System.currentTimeMillis(), System.currentTimeMillis());
        } catch (ModelException e) {
            setErrorMessage("保存失败：" + e.getMessage());
            return false;
        }
        // The row is read back so the generation time kept in memory is the stored one; if the
        // read fails, that time becomes 0 while the insert still counts as done.
        BaseObject saved = m_objMgr.get(id);
        m_id = id;
        m_genTime = saved != null ? saved.getGenTime() : 0L;
        m_modTime = m_genTime;
        return true;
    }

    /**
     * 把本资料放到类别下
     */
    public boolean addCatalog(Catalog catalog) {
        if (catalog == null) {
            setErrorMessage("类别不存在。");
            return false;
        }
        // A link that already exists also counts as success, because addData returns it.
        if (catalog.addData(this) == null) {
            setErrorMessage(catalog.getErrorMessage());
            return false;
        }
        return true;
    }

    public boolean removeCatalog(Catalog catalog) {
        if (catalog == null) {
            setErrorMessage("类别不存在。");
            return false;
        }
        if (!catalog.removeData(this)) {
            setErrorMessage(catalog.getErrorMessage());
            return false;
        }
        return true;
    }

    /**
     * 本资料所在的类别
     */
    public Catalog[] getCatalogs() {
        List<Catalog> l = new ArrayList<Catalog>();
        if (getObjectId() != null) {
            CatalogMgr mgr = ModelFactory.getCatalogMgr(getProviderName());
            for (String[] row : BaseObjectMgr.query(getProviderName(),
                "SELECT CATALOG_ID FROM M_CATALOG_DATA WHERE DATA_ID=? ORDER BY GEN_TIME,CATALOG_ID", getObjectId())) {
                // Catalogs that no longer load are left out.
                Catalog c = mgr.get(row[0]);
                if (c != null) {
                    l.add(c);
                }
            }
        }
        return l.toArray(new Catalog[l.size()]);
    }

    /**
     * 删除时一并删除类别关联和引用本资料的关系
     */
    @Override
    protected void deleteRelated(DatabaseManager db) throws FWException {
        // This runs on the caller's connection, so the links and relation rows go together with
        // the rest of the delete.
        BaseObjectMgr.update(db, "DELETE FROM M_CATALOG_DATA WHERE DATA_ID=?", getObjectId());
        BaseObjectMgr.update(db, "DELETE FROM M_RELATION_DATA WHERE DATA_ID=?", getObjectId());
    }

    @Override
    protected BaseObject newCopyTarget(String providerName) {
        return ModelFactory.getDataMgr(providerName).newObject();
    }
}
