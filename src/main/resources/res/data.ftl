<#macro getter field>
    /**
     * 取${field.colName}。
     */
<#if field.binaryCol>
    public byte[] get${field.methodName}() {
        Object value = getObjParameter(${field.colNameAllUpperCase});
        return value instanceof byte[] ? (byte[]) value : null;
    }
<#else>
    public String get${field.methodName}() {
        return getParameter(${field.colNameAllUpperCase});
    }
</#if>

</#macro>
<#macro setter field>
    /**
     * 设置${field.colName}。
     */
<#if field.binaryCol>
    public void set${field.methodName}(byte[] value) {
        setObjParameter(${field.colNameAllUpperCase}, value);
    }
<#else>
    public void set${field.methodName}(String value) {
        setParameter(${field.colNameAllUpperCase}, value);
    }
</#if>

</#macro>
package ${packageName}.data;

import com.lornelor.appframework.data.ParentObject;

/**
 * ${classShowName}数据类，对应数据表${tableName}。
 *
 * @author ${author}
 * 生成时间：${date}
 */
public class ${dataClassName} extends ParentObject {
    private static final long serialVersionUID = 1L;

<#list allField as field>
    /** ${field.colName}的序号 */
    public static final int ${field.colNameAllUpperCase} = ${field_index?c};
</#list>
    /** 字段数 */
    public static final int NUMPARAMETERS = ${allField?size?c};
    /** 字段名 */
    private static final String[] PARAMETER_NAMES = new String[] {<#list allField as field>"${field.colName}"<#if field_has_next>, </#if></#list>};
    /** 字段的java.sql.Types类型 */
    private static final int[] PARAMETER_TYPES = new int[] {<#list allField as field>${field.colDataBaseType?c}<#if field_has_next>, </#if></#list>};

    public ${dataClassName}() {
        super("${tableName}", "${oracleSequenceName}", PARAMETER_NAMES, PARAMETER_TYPES, ${autoLog?c}, "${classShowName}");
    }

<#if setAfterGet>
<#list allField as field><@getter field/></#list>
<#list allField as field><@setter field/></#list>
<#else>
<#list allField as field><@getter field/><@setter field/></#list>
</#if>
    // START-OF-BLOCK-####-DO-NOT-EDIT-THIS-LINE--------DO-NOT-EDIT-THIS-LINE--####ADD-YOUR-CODE-WITHIN-THIS-BLOCK####
    // 手工编写的代码从这里开始
    ${manualCode}
    // 手工编写的代码不能超过此处
    // END-OF-BLOCK-####-DO-NOT-EDIT-THIS-LINE--------DO-NOT-EDIT-THIS-LINE--####ADD-YOUR-CODE-WITHIN-THIS-BLOCK####
}
