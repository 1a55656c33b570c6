<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" import="${packageName}.data.${dataClassName}" %>
<%
// START-OF-BLOCK-####-DO-NOT-EDIT-THIS-LINE--------DO-NOT-EDIT-THIS-LINE--####ADD-YOUR-CODE-WITHIN-THIS-BLOCK####
// 手工编写的代码从这里开始
${manualCode}
// 手工编写的代码不能超过此处
// END-OF-BLOCK-####-DO-NOT-EDIT-THIS-LINE--------DO-NOT-EDIT-THIS-LINE--####ADD-YOUR-CODE-WITHIN-THIS-BLOCK####
${dataClassName} item = (${dataClassName}) request.getAttribute("item");
%>
<html>
<head><title>${classShowName?has_content?then(classShowName, dataClassName)}</title></head>
<body>
<% if (item == null) { %>
<p>数据不存在。</p>
<% } else { %>
<table border="1">
<#list allField as field>
<tr><th>${field.colName}</th><#if field.binaryCol><td><a href="<%= request.getContextPath() %>/command/ec${dataClassName}Download${field.upperCaseColName}?id=<%= item.getPrimaryKey() %>">下载</a></td><#else><td><%= item.get${field.methodName}() %></td></#if></tr>
</#list>
</table>
<% } %>
</body>
</html>
