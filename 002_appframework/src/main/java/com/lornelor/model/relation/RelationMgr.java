/*
 * Manages Relation objects in M_RELATION. create fills in the name, the owner (stored as the user
 * ID), the type and the data IDs, then saves; on failure it copies the relation's error message to
 * the manager.
 */
package com.lornelor.model.relation;

import com.lornelor.model.BaseObject;
import com.lornelor.model.BaseObjectMgr;

/**
 * 关系管理器：关系属于一个所有者（如用户），指向一个或多个资料（如角色）
 */
public class RelationMgr extends BaseObjectMgr {

    public RelationMgr(String providerName) {
        super(providerName);
    }

    @Override
    protected String getTableName() {
        return "M_RELATION";
    }

    @Override
    protected BaseObject createObject() {
        return new Relation(this);
    }

    @Override
    public Relation get(Object id) {
        return (Relation) super.get(id);
    }

    /**
     * 新建并保存一个关系
     *
     * @param name 名称，可为null
     * @param ownerId 所有者ID
     * @param dataId 指向的资料ID
     * @param moreDataIds 另外指向的资料ID，可为null
     * @param type 关系类型
     * @return 新关系，失败返回null，原因见getErrorMessage
     */
    public Relation create(String name, Object ownerId, Object dataId, Object[] moreDataIds, int type) {
        Relation r = (Relation) newObject();
        r.setName(name);
        // The owner ID is converted to Long and stored as the relation's user ID.
        r.setUserID(BaseObject.toLong(ownerId));
        r.setType(type);
        // setData runs before save, so a nonexistent data ID stops creation before any row is
        // written.
        if (!r.setData(dataId, moreDataIds) || !r.save()) {
            setErrorMessage(r.getErrorMessage());
            return null;
        }
        return r;
    }
}
