/*
 * Looks up one DATA_TYPES row by its TYPE_ID through CoreHelper.getById, filling a new DataType;
 * lookup errors arrive as FWException.
 */
package com.lornelor.coreapp.helper;

import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.DataType;

/**
 * DataTypeHelper 用于查询数据传输引擎的数据类型(DATA_TYPES)。
 */
public class DataTypeHelper extends CoreHelper<DataType> {

    public DataTypeHelper() {
        super();
    }

    public DataType get(String typeId) throws FWException {
        return getById(new DataType(), typeId);
    }

    @Override
    public final Class<?> getDataClass() {
        return com.lornelor.coreapp.data.DataType.class;
    }
}
