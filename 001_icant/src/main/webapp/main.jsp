<%@ include file="/WEB-INF/head.jspf"%>
<f:view>
<cal:month/>
<%@ include file="/WEB-INF/menu.jspf"%>
</f:view></body></html>
