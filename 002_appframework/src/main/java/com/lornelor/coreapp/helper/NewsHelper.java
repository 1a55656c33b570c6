/*
 * Tells whether a news section still holds any NEWS row, through an existence query on CATE_ID
 * that binds the id as VARCHAR.
 */
package com.lornelor.coreapp.helper;

import com.lornelor.appframework.data.ParentObject;
import com.lornelor.appframework.util.FWException;

/**
 * NewsHelper 用于查询新闻(NEWS)。
 */
public class NewsHelper extends CoreHelper<ParentObject> {

    public NewsHelper() {
        super();
    }

    /**
     * 栏目下有新闻时返回true。
     */
    public boolean isCategoryHasNews(String categoryId) throws FWException {
        return exists("SELECT NEWS_ID FROM NEWS WHERE CATE_ID=?", new String[]{categoryId});
    }

    @Override
    public final Class<?> getDataClass() {
        return ParentObject.class;
    }
}
