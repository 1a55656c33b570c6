/*
 * Manages Data objects stored in M_DATA: the base manager is given the table name and a way to
 * build an empty Data, and get and newObject narrow their results to Data. create builds, saves
 * and optionally files a new Data, possibly through another provider's manager, and reports any
 * failure through this manager's error message.
 */
package com.lornelor.model.data;

import com.lornelor.model.BaseObject;
import com.lornelor.model.BaseObjectMgr;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.catalog.Catalog;

/**
 * 资料管理器，资料保存在M_DATA表中
 */
public class DataMgr extends BaseObjectMgr {

    public DataMgr(String providerName) {
        super(providerName);
    }

    @Override
    protected String getTableName() {
        return "M_DATA";
    }

    @Override
    protected BaseObject createObject() {
        return new Data(this);
    }

    /**
     * The cast relies on createObject producing a Data for every object this manager builds.
     */
    @Override
    public Data get(Object id) {
        return (Data) super.get(id);
    }

    @Override
    public Data newObject() {
        return (Data) super.newObject();
    }

    /**
     * 在指定数据提供者中新建并保存一个资料
     *
     * @param providerName 数据提供者，null表示本管理器的
     * @param objId 资料ID，null或不大于0时自动生成
     * @param userId 所有者
     * @param catalog 不为null时把新资料放到该类别下
     * @return 新资料，失败返回null，原因见getErrorMessage
     */
    public Data create(String providerName, Long objId, Long userId, Catalog catalog) {
        // A null or matching provider name reuses this manager; otherwise the factory supplies
        // that provider's DataMgr, but error messages are still set on this one.
        DataMgr mgr = providerName == null || providerName.equals(m_strProviderName) ? this : ModelFactory.getDataMgr(providerName);
        Data data = mgr.newObject();
        data.setUserID(userId);
        // An id above zero is inserted as given; null, 0 or a negative id falls back to save, so
        // objId 0 takes the save branch.
        if (!(objId != null && objId > 0 ? data.insertWithId(objId) : data.save())) {
            setErrorMessage(data.getErrorMessage());
            return null;
        }
        if (catalog != null && catalog.addData(data) == null) {
            setErrorMessage(catalog.getErrorMessage());
            return null;
        }
        return data;
    }
}
