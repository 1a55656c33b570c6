/*
 * Tells whether any FILE_DOWNLOADS row uses a download type, through an existence query that binds
 * the type id as VARCHAR; getDataClass returns the generic ParentObject because no rows are
 * mapped.
 */
package com.lornelor.coreapp.helper;

import com.lornelor.appframework.data.ParentObject;
import com.lornelor.appframework.util.FWException;

/**
 * FileDownloadHelper 用于查询下载文件(FILE_DOWNLOADS)。
 */
public class FileDownloadHelper extends CoreHelper<ParentObject> {

    public FileDownloadHelper() {
        super();
    }

    /**
     * 有下载文件属于该下载类型时返回true。
     */
    public boolean isTypeUsed(String typeId) throws FWException {
        return exists("SELECT FILE_ID FROM FILE_DOWNLOADS WHERE TYPE_ID=?", new String[]{typeId});
    }

    @Override
    public final Class<?> getDataClass() {
        return ParentObject.class;
    }
}
