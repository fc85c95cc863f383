<%@ include file="/WEB-INF/head.jspf"%>
<f:view>
<h:form id="userSetting">
Telefon <h:inputText id="mobil" value="#{securityFunction.user.mobil}"/>
E-mail <h:inputText id="email" value="#{securityFunction.user.email}"/>
<h:commandButton id="save" value="Uložit" action="#{securityFunction.userController.userSaveSettingAction}"/>
</h:form>
<h:form id="passwordSetting">
<h:messages/>
Stávající heslo <h:inputSecret id="current" value="#{securityFunction.user.passwordcurrent}"/>
Nové heslo <h:inputSecret id="password" value="#{securityFunction.user.password}"/>
<h:commandButton id="save" value="Změnit heslo" action="#{securityFunction.userController.passwordSaveSettingAction}"/>
</h:form>
<h:form id="service">
<h:commandButton id="recompute" value="Přepočítat dotace" action="#{securityFunction.userController.service_prepocetDotaciAction}"/>
</h:form>
</f:view></body></html>
