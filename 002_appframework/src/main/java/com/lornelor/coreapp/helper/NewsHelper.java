package com.lornelor.coreapp.helper;

import com.lornelor.appframework.data.ParentObject;
import com.lornelor.appframework.helper.ParentHelper;
import com.lornelor.appframework.util.FWException;

import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NewsHelper 用于查询新闻(NEWS)。
 */
public class NewsHelper extends ParentHelper<ParentObject> {
    private static final Logger logger = LoggerFactory.getLogger(NewsHelper.class);

    public NewsHelper() {
        super();
    }

    /**
     * 栏目下有新闻时返回true。
     */
    public boolean isCategoryHasNews(String categoryId) throws FWException {
        return exists("SELECT NEWS_ID FROM NEWS WHERE CATE_ID=?", new String[]{categoryId});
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
