<#list allField as field><#if !searchField?? && field.stringCol && field.canSearch()><#assign searchField = field></#if></#list>
package ${packageName}.action;

import ${packageName}.data.${dataClassName};
import ${packageName}.helper.${dataClassName}Helper;
import com.lornelor.appframework.action.ParentAction;
import com.lornelor.appframework.util.FWException;

<#if hasBinaryCol>
import java.io.File;
import java.io.IOException;
</#if>
import java.util.List;

/**
 * ${classShowName}请求处理类，处理/ec${dataClassName}List、Search、Detail、Add、Del、Update等请求。
 * 方法返回null时转到Mapping中配置的页面；"ecMsg"页面显示请求属性message。
 *
 * @author ${author}
 * 生成时间：${date}
 */
public class ${dataClassName}Action extends ParentAction {

    /**
     * 列出数据：参数page为页号（从1开始），请求属性items、total、page。
     */
    public String listAll() throws FWException {
        ${dataClassName}Helper helper = new ${dataClassName}Helper();
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(getRequest().getParameter("page")));
        } catch (NumberFormatException e) {
            // 没有或错误的页号取第1页
        }
        int perPage = helper.getItemsPerPage();
        List<${dataClassName}> items = helper.getAll((page - 1) * perPage, perPage);
        getRequest().setAttribute("items", items);
        getRequest().setAttribute("total", helper.getTotalNumber());
        getRequest().setAttribute("page", page);
        return null;
    }

    /**
     * 查询数据：<#if searchField??>参数keyword在${searchField.colName}中查找<#else>没有可查询的字段，列出全部数据</#if>。
     */
    public String searchAll() throws FWException {
<#if searchField??>
        List<${dataClassName}> items = new ${dataClassName}Helper().search(getRequest().getParameter("keyword"));
        getRequest().setAttribute("items", items);
        getRequest().setAttribute("total", items.size());
        getRequest().setAttribute("page", 1);
        return null;
<#else>
        return listAll();
</#if>
    }

    /**
     * 查看数据：参数id为主键，请求属性item。
     */
    public String showDetails() throws FWException {
        getRequest().setAttribute("item", new ${dataClassName}Helper().get(getRequest().getParameter("id")));
        return null;
    }

    /**
     * 添加新数据：字段值取自同名参数。
     */
    public String add() throws FWException {
        ${dataClassName} item = new ${dataClassName}();
        saveParameterToObject(item);
        String id = new ${dataClassName}Helper().add(item);
        getRequest().setAttribute("message", "添加成功：" + id);
        return null;
    }

    /**
     * 修改数据：参数id为主键，其它字段值取自同名参数。
     */
    public String update() throws FWException {
        ${dataClassName}Helper helper = new ${dataClassName}Helper();
        ${dataClassName} item = helper.get(getRequest().getParameter("id"));
        if (item == null) {
            getRequest().setAttribute("message", "数据不存在。");
            return null;
        }
        saveParameterToObject(item);
        helper.update(item);
        getRequest().setAttribute("message", "修改成功。");
        return null;
    }

    /**
     * 删除数据：参数id为主键<#if multiDelete>，可有多个</#if>。
     */
    public String delete() throws FWException {
        ${dataClassName}Helper helper = new ${dataClassName}Helper();
<#if multiDelete>
        String[] ids = getRequest().getParameterValues("id");
        int count = 0;
        if (ids != null) {
            for (String id : ids) {
                count += helper.delete(id);
            }
        }
<#else>
        int count = helper.delete(getRequest().getParameter("id"));
</#if>
        getRequest().setAttribute("message", "删除了" + count + "条数据。");
        return null;
    }
<#list allField as field>
<#if field.binaryCol>

    /**
     * 下载${field.colName}：参数id为主键。
     */
    public String download${field.upperCaseColName}() throws FWException {
        String id = getRequest().getParameter("id");
        ${dataClassName} item = new ${dataClassName}();
        try {
            File file = File.createTempFile("${dataVarName}", ".dat");
            if (new ${dataClassName}Helper().saveBlobToFile(item.getTableName(), "${field.colName}", item.getPrimaryKeyFieldName(), id, file.getAbsolutePath())) {
                downloadFile(file.getAbsolutePath(), "${field.lowerCaseColName}", null, null, true);
            } else {
                file.delete();
                getRequest().setAttribute("message", "数据不存在。");
            }
        } catch (IOException e) {
            throw new FWException(e);
        }
        return null;
    }
<#elseif field.fileCol>

    /**
     * 下载${field.colName}中保存的文件：参数id为主键。
     */
    public String download${field.upperCaseColName}() throws FWException {
        ${dataClassName} item = new ${dataClassName}Helper().get(getRequest().getParameter("id"));
        if (item == null || item.get${field.methodName}() == null || !downloadFile(item.get${field.methodName}())) {
            getRequest().setAttribute("message", "文件不存在。");
        }
        return null;
    }
</#if>
</#list>

    // START-OF-BLOCK-####-DO-NOT-EDIT-THIS-LINE--------DO-NOT-EDIT-THIS-LINE--####ADD-YOUR-CODE-WITHIN-THIS-BLOCK####
    // 手工编写的代码从这里开始
    ${manualCode}
    // 手工编写的代码不能超过此处
    // END-OF-BLOCK-####-DO-NOT-EDIT-THIS-LINE--------DO-NOT-EDIT-THIS-LINE--####ADD-YOUR-CODE-WITHIN-THIS-BLOCK####
}
