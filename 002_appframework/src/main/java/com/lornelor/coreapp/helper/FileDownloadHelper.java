package com.lornelor.coreapp.helper;

import com.lornelor.appframework.data.ParentObject;
import com.lornelor.appframework.helper.ParentHelper;
import com.lornelor.appframework.util.FWException;

import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FileDownloadHelper 用于查询下载文件(FILE_DOWNLOADS)。
 */
public class FileDownloadHelper extends ParentHelper<ParentObject> {
    private static final Logger logger = LoggerFactory.getLogger(FileDownloadHelper.class);

    public FileDownloadHelper() {
        super();
    }

    /**
     * 有下载文件属于该下载类型时返回true。
     */
    public boolean isTypeUsed(String typeId) throws FWException {
        return exists("SELECT FILE_ID FROM FILE_DOWNLOADS WHERE TYPE_ID=?", new String[]{typeId});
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
