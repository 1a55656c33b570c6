package com.lornelor.coreapp.helper;

import com.lornelor.appframework.helper.ParentHelper;
import com.lornelor.appframework.util.FWException;
import com.lornelor.coreapp.data.DataType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DataTypeHelper 用于查询数据传输引擎的数据类型(DATA_TYPES)。
 */
public class DataTypeHelper extends ParentHelper<DataType> {
    private static final Logger logger = LoggerFactory.getLogger(DataTypeHelper.class);

    public DataTypeHelper() {
        super();
    }

    public DataType get(String typeId) throws FWException {
        try {
            DataType item = new DataType();
            item.setPrimaryKey(typeId);
            return get(item);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new FWException(e);
        } finally {
            close();
        }
    }

    @Override
    public final Class<?> getDataClass() {
        return com.lornelor.coreapp.data.DataType.class;
    }
}
