/*
 * Keeps one diner's login for a session. The login page binds loginName and password, loginAction
 * calls login and picks the next page, and login looks the pair up among diners valid today. On
 * success the User is kept here and handed to the injected UserController, whose credit balance is
 * then refreshed, so setUserController must run before any login can succeed.
 */
package cz.tortalin.zw.icant.functions;

import cz.tortalin.zw.icant.db.UserController;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import galrirex.user.User;

/**
 * Session stravnika (v session jako "securityFunction"): prihlaseni a prihlaseny stravnik s jeho
 * UserControllerem.
 */
public class SecurityFunction {

	private static final Log LOGGER = LogFactory.getLog(SecurityFunction.class);

	/**
	 * The logged-in diner; null before any login and after a failed one.
	 */
	private User user;
	private UserController userController;
	private String loginName;
	private String password;

	/**
	 * Akce prihlasovaci stranky: prihlasi loginName s password; pri uspechu vede na main.jsp,
	 * jinak zustava se zpravou.
	 */
	public String loginAction() {
		boolean ok = login(loginName, password);
		// Cleared after every attempt, whether it succeeded or not.
		password = null;
		if (ok) {
			// faces-redirect makes the browser load main anew instead of receiving it as this
			// response.
			return "main?faces-redirect=true";
		}
		// A null client id makes this a global message for the page.
		FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Nespravne prihlasovaci jmeno nebo heslo"));
		return null;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(final String loginName) {
		this.loginName = loginName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	/**
	 * Prihlasi stravnika platneho dnes podle tstravnicistat. Pri uspechu nastavi stravnika sobe
	 * i UserControlleru a nacte jeho zustatek kreditu.
	 *
	 * @return true, pokud jmeno a heslo souhlasi
	 */
	public boolean login(final String loginName, final String password) {
		PreparedStatement pstm = null;
		ResultSet rs = null;
		Context cntx = null;
		Connection con = null;
		// Reset first, so a failed or erroring attempt leaves no earlier diner logged in here.
		user = null;
		try {
			Context init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			DataSource ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();
			// User.VALID_TODAY limits the match to diners valid today; SessionAndTagsTest shows a
			// right password refused once PlatnostDo is past.
			pstm = con.prepareStatement(User.SELECT
					+ " WHERE tstravnicistat.StravnikLoginName = ? AND tstravnicistat.StravnikPassword = ?"
					+ User.VALID_TODAY);
			pstm.setString(1, loginName);
			pstm.setString(2, password);
			rs = pstm.executeQuery();
			// Only the first matching row is used.
			if (!rs.next()) {
				LOGGER.info("Neuspesne prihlaseni: " + loginName);
				return false;
			}
			user = new User(rs);
		} catch ( NamingException namE) {
			LOGGER.error("Chyba pri prihlaseni. " + namE);
			return false;
		} catch ( SQLException sqlE) {
			LOGGER.error("Chyba pri prihlaseni. " + sqlE);
			return false;
		} finally {
			if (rs != null) {
				try { rs.close(); } catch (SQLException ignore) {}
			}
			if (pstm != null) {
				try { pstm.close(); }catch (SQLException ignore) {}
			}
			if (con != null) {
				try { con.close();}catch (SQLException ignore) {}
			}
			if (cntx != null) {
				try { cntx.close();} catch (Exception ignore) {}
			}
		}
		// Reached only after a row became a User, and after the finally block has already closed
		// this method's connection.
		userController.setUser(user);
		userController.actualizeZustatekKreditu();
		LOGGER.info("Prihlasen strID: " + user.getId() + " " + user.getName());
		return true;
	}

	public User getUser() {
		return user;
	}

	public UserController getUserController() {
		return userController;
	}

	/**
	 * UserController teto session (vklada Spring).
	 */
	public void setUserController(final UserController userController) {
		this.userController = userController;
	}
}
