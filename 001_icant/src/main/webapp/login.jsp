<%@ page contentType="text/html; charset=UTF-8"%>
<%@ taglib prefix="f" uri="http://java.sun.com/jsf/core"%>
<%@ taglib prefix="h" uri="http://java.sun.com/jsf/html"%>
<html><head><title>Jídelna</title></head><body><f:view>
<h:form id="login">
<h:messages/>
Přihlašovací jméno <h:inputText id="loginName" value="#{securityFunction.loginName}"/>
Heslo <h:inputSecret id="password" value="#{securityFunction.password}"/>
<h:commandButton id="submit" value="Přihlásit" action="#{securityFunction.loginAction}"/>
</h:form>
</f:view></body></html>
