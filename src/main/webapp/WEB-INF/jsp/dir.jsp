<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.io.File" %>
<html><body><ul>
<% File dir = new File((String) request.getAttribute("CS.cp"));
   String[] names = dir.list();
   if (names != null) { java.util.Arrays.sort(names); for (String n : names) { %>
<li><a href="<%= n %><%= new File(dir, n).isDirectory() ? "/" : "" %>"><%= n %></a></li>
<% } } %>
</ul></body></html>
