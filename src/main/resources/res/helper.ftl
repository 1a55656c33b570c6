<#list allField as field><#if !searchField?? && field.stringCol && field.canSearch()><#assign searchField = field></#if></#list>
package ${packageName}.helper;

import ${packageName}.data.${dataClassName};
<#if !dbConfName?? && !forApp>
import com.lornelor.appframework.util.Configuration;
</#if>
import com.lornelor.appframework.db.DatabaseManager;
import com.lornelor.appframework.helper.ParentHelper;
import com.lornelor.appframework.util.FWException;

import java.util.List;

/**
 * ${classShowName}管理类，对数据表${tableName}增删改查。
 *
 * @author ${author}
 * 生成时间：${date}
 */
public class ${dataClassName}Helper extends ParentHelper<${dataClassName}> implements Cloneable {

    /**
     * 使用<#if dbConfName??>app.${dbConfName}.*<#elseif forApp>app.db.*<#else>base.db.*</#if>配置的数据库连接。
     */
    public ${dataClassName}Helper() {
<#if dbConfName??>
        super("${dbConfName}");
<#elseif forApp>
        super();
<#else>
        super(Configuration.get("base.db.datasource"), Configuration.get("base.db.pool.name"),
                Configuration.get("base.db.providername"), Configuration.get("db.use.oracle.sequence", false));
</#if>
    }

    /**
     * 使用传入的DatabaseManager。
     */
    public ${dataClassName}Helper(DatabaseManager broker) {
        super(broker);
    }

    @Override
    public Class<?> getDataClass() {
        return ${dataClassName}.class;
    }

    /**
     * 按主键取数据，不存在时返回null。
     */
    public ${dataClassName} get(String id) throws FWException {
        ${dataClassName} item = new ${dataClassName}();
        item.setPrimaryKey(id);
        return get(item);
    }

    /**
     * 按主键删除数据。
     */
    public int delete(String id) throws FWException {
        ${dataClassName} item = new ${dataClassName}();
        item.setPrimaryKey(id);
        return delete(item);
    }

    /**
     * 取数据总数。
     */
    public int getTotalNumber() throws FWException {
        return getTotalNumber(new ${dataClassName}().getTableName());
    }

    /**
     * 取全部数据。
     */
    public List<${dataClassName}> getAll() throws FWException {
        return getAll(new ${dataClassName}());
    }

    /**
     * 跳过skipRow条后取最多blockSize条数据。
     */
    public List<${dataClassName}> getAll(int skipRow, int blockSize) throws FWException {
        return getAll(new ${dataClassName}(), skipRow, blockSize);
    }
<#if searchField??>

    /**
     * 取${searchField.colName}中含有关键字的数据。
     */
    @SuppressWarnings("unchecked")
    public List<${dataClassName}> search(String keyword) throws FWException {
        ${dataClassName} item = new ${dataClassName}();
        String sql = item.getSelectAllSqlString() + " WHERE ${searchField.colName} LIKE ?";
        return (List<${dataClassName}>) getQueryObject(item, sql, new String[] { '%' + (keyword != null ? keyword : "") + '%' });
    }
</#if>

    // START-OF-BLOCK-####-DO-NOT-EDIT-THIS-LINE--------DO-NOT-EDIT-THIS-LINE--####ADD-YOUR-CODE-WITHIN-THIS-BLOCK####
    // 手工编写的代码从这里开始
    ${manualCode}
    // 手工编写的代码不能超过此处
    // END-OF-BLOCK-####-DO-NOT-EDIT-THIS-LINE--------DO-NOT-EDIT-THIS-LINE--####ADD-YOUR-CODE-WITHIN-THIS-BLOCK####
}
