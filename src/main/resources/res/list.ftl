<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" import="java.util.List,${packageName}.data.${dataClassName}" %>
<%
// START-OF-BLOCK-####-DO-NOT-EDIT-THIS-LINE--------DO-NOT-EDIT-THIS-LINE--####ADD-YOUR-CODE-WITHIN-THIS-BLOCK####
// 手工编写的代码从这里开始
${manualCode}
// 手工编写的代码不能超过此处
// END-OF-BLOCK-####-DO-NOT-EDIT-THIS-LINE--------DO-NOT-EDIT-THIS-LINE--####ADD-YOUR-CODE-WITHIN-THIS-BLOCK####
%>
<html>
<head><title>${classShowName?has_content?then(classShowName, dataClassName)}</title></head>
<body>
<p>共<%= request.getAttribute("total") %>条，第<%= request.getAttribute("page") %>页</p>
<table border="1">
<tr><#list allField as field><th>${field.colName}</th></#list><th></th></tr>
<%
List<?> items = (List<?>) request.getAttribute("items");
if (items != null) {
    for (Object o : items) {
        ${dataClassName} item = (${dataClassName}) o;
%>
<tr><#list allField as field><#if field.binaryCol><td><a href="<%= request.getContextPath() %>/command/ec${dataClassName}Download${field.upperCaseColName}?id=<%= item.getPrimaryKey() %>">下载</a></td><#else><td><%= item.get${field.methodName}() %></td></#if></#list><td><a href="<%= request.getContextPath() %>/command/ec${dataClassName}Detail?id=<%= item.getPrimaryKey() %>">查看</a></td></tr>
<%
    }
}
%>
</table>
</body>
</html>
