<%@ page contentType="text/plain; charset=UTF-8" session="false" import="java.util.*" %><%
for (String name : Collections.list(request.getParameterNames())) {
    out.println(name + " = " + Arrays.toString(request.getParameterValues(name)));
    request.setAttribute("copy." + name, request.getParameter(name));
    out.println("copy." + name + " = " + request.getAttribute("copy." + name));
}
out.println("queryString = " + request.getQueryString());
%>
