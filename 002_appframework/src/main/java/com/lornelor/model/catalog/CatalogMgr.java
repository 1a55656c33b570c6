/*
 * Binds the generic manager to the M_CATALOG table and Catalog objects, and narrows get and
 * newObject to return Catalog so callers need no cast.
 */
package com.lornelor.model.catalog;

import com.lornelor.model.BaseObject;
import com.lornelor.model.BaseObjectMgr;

/**
 * 类别管理器，类别保存在M_CATALOG表中
 */
public class CatalogMgr extends BaseObjectMgr {

    public CatalogMgr(String providerName) {
        super(providerName);
    }

    @Override
    protected String getTableName() {
        return "M_CATALOG";
    }

    @Override
    protected BaseObject createObject() {
        return new Catalog(this);
    }

    @Override
    public Catalog get(Object id) {
        return (Catalog) super.get(id);
    }

    @Override
    public Catalog newObject() {
        return (Catalog) super.newObject();
    }
}
