<% response.sendRedirect("faces/login.jsp"); %>
