package cz.tortalin.zw.icant.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import javax.naming.NamingException;

import galrirex.comm.OrderLimit;
import galrirex.user.User;

/**
 * Prace prihlaseneho stravnika s objednavkami, burzou, kreditem a nastavenim.
 * Datum prichazi jako retezec yyyy-MM-dd, ID jako retezec.
 */
public interface UserController {

	/** Prevezme jednu porci chodu id z burzy vydejny vId; sId je puvodni stravnik. */
	boolean getBurza(Object date, Object id, Object sId, Object vId);

	/** Stahne objednavku (ID objednavky) z burzy. */
	boolean minusBurza(Object date, Object id);

	/** Nabidne objednavku (ID objednavky) do burzy. */
	boolean plusBurza(Object date, Object id);

	/** Zrusi objednavku (ID objednavky), pri zvlastnim pravidle 7 a 8 cely den. */
	boolean deleteOrder(Object date, Object id);

	/** Objedna chod id na vydejne stravnika. */
	boolean makeOrder(Object date, Object id);

	boolean makeOrder(Object date, Object id, int vydejnaId);

	/** Pri reorder nahradi objednavky stejneho typu chodu. */
	boolean makeOrder(Object date, Object id, int vydejnaId, boolean reorder);

	/** Prida jeden kus k objednavce (ID objednavky). */
	boolean plusOrder(Object date, Object id);

	/** Ubere jeden kus z objednavky (ID objednavky). */
	boolean minusOrder(Object date, Object id);

	/** Objedna chod id a k nemu jeden chod kazdeho dalsiho typu toho dne. */
	boolean makeAllDayOrder(Object date, Object id);

	/** Zustatek kreditu stravnika k endDate. */
	double getZustatekKreditu(Date endDate);

	/** Zustatek kreditu za obdobi; startDate null znamena od pocatku. */
	double getZustatekKreditu(int userId, Date startDate, Date endDate);

	/** Zustatek kreditu stravnika. */
	double getZustatekKreditu(int userId);

	/**
	 * Returns the logged-in diner's balance. The tests read the same value afterwards from the
	 * User, and login calls this right after setUser.
	 */
	double actualizeZustatekKreditu();

	/** Spotreba stravnika v tomto mesici. */
	double actualizeMesicniSpotreba();

	/** Ma stravnik na den zrusenou (platne = -1) objednavku chodu id? */
	boolean hasNeplatneOrder(Object date, Object id);

	/**
	 * The tests show this is true when a valid order that day has a meal with terminal symbol
	 * symbolTerminalu. An order cancelled with Platne -1 does not count.
	 */
	boolean hasTypeOrdered(Object date, Object id, Object symbolTerminalu);

	/**
	 * Returns null for a place with no row, as the test with id 9 shows.
	 */
	String getVydejnaName(Object id);

	/** Cena dalsi porce; type 1: chodId je ID chodu, type 2: ID objednavky. */
	double getCenaChodu(String datum, int chodId, int type) throws NamingException, SQLException;

	/**
	 * Same as the three-argument form, but it uses the caller's connection.
	 */
	double getCenaChodu(String datum, int chodId, int type, Connection con) throws NamingException, SQLException;

	/** Zdroj objednavky (ZdrojObj_Id), 0 pokud neexistuje. */
	int getTypObjednavky(int objednavkaId, Connection con) throws NamingException, SQLException;

	/** Casove limity objednavky; type 1: id je ID chodu, type 2: ID objednavky. */
	OrderLimit getLimit(String datum, int id, int type, Connection con) throws NamingException, SQLException;

	User getUser();

	void setUser(User user);

	/** Prepocita dotace vsech stravniku od dneska. */
	String service_prepocetDotaciAction();

	/** Ulozi telefon a e-mail stravnika. */
	String userSaveSettingAction();

	/**
	 * Returns the same message as passwordSaveSetting and also adds it as a FacesMessage under
	 * passwordSetting:errorMessage. It needs a current FacesContext.
	 */
	String passwordSaveSettingAction();

	/** Zmeni heslo; vraci zpravu pro stravnika. */
	String passwordSaveSetting();

	/** Datum posledni objednavky podle nastaveni, nebo null. */
	Date getLastOrderDate();

	/** Pocatecni den (yyyy-MM-dd) zobrazeni objednavek. */
	String getInitialDateIncrement();
}
