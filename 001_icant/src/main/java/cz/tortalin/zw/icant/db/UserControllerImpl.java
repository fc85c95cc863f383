package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.functions.Donation;
import cz.tortalin.zw.icant.functions.StatisticsFunction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

import galrirex.comm.GlobalSetting;
import galrirex.comm.OrderLimit;
import galrirex.user.User;

/**
 * Extends JdbcDaoSupport only for getJdbcTemplate in getLastOrderDate, which therefore needs a
 * DataSource set on this DAO; every other method looks up its DataSource through JNDI on each
 * call.
 */
public class UserControllerImpl extends JdbcDaoSupport implements UserController {

	/**
	 * Shared session state: every query takes its id, getVydejna and getKategorie from here, and
	 * the credit methods write the balance and monthly spend back into it. It is null until
	 * setUser is called.
	 */
	private User user;
	private static final long VYROVNAVACI_KONSTANTA_CASU = 3600000;
	private static final Log LOGGER = LogFactory.getLog(UserControllerImpl.class);

	/**
	 * Injected flags that change behaviour: isWeekends for the time limits and the start date,
	 * isUsePlatne for marking rather than deleting orders, isUseDonation for the balance formula
	 * and the isShowLastOrder pair for getLastOrderDate.
	 */
	@Autowired
	private GlobalSetting globalSetting;


	/**
	 * Moves one offered piece of course id from user sId to the current user on the given date at
	 * outlet vId. Synchronized on this instance, so two takeovers through the same controller
	 * cannot interleave their check and update steps; other instances or processes are not covered
	 * by it. Returns true only once the transfer has committed and both users' prices have been
	 * rewritten.
	 */
	@Override
	public synchronized boolean getBurza(final Object date, final Object id, final Object sId, final Object vId) {
		PreparedStatement pstm = null;
		Context cntx = null;
		Connection con = null;
		ResultSet rs = null;
		try {
			Context init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			DataSource ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();
			// Objednavka, odebrani z burzy a smazani prazdne nabidky probehnou najednou
			con.setAutoCommit(false);

			// The ids arrive as Objects that must be numeric Strings; a bad value makes parseInt
			// throw NumberFormatException, which none of the catch blocks handle, so it leaves the
			// method.
			int chodId = Integer.parseInt((String) id);
			int stravnikId = Integer.parseInt((String) sId);
			int vydejnaId = Integer.parseInt((String) vId);

			// Nejdrive se zkontrolu jestli mam dostatecny pocet kreditu
			double cenaChodu = getCenaChodu((String) date, chodId, 1, con);
			// The credit passes if the balance covers the price, or, when isKontrolovatKredit is
			// false, if balance >= price + getMaxKredit(). Example: balance 30, price 40 and
			// getMaxKredit() of -20 gives 30 >= 20, so it passes. Only the in-memory balance is
			// reduced here; every later rejection must add cenaChodu back.
			if ( (user.getZustatekKreditu() >= cenaChodu) || (!user.isKontrolovatKredit() && ( user.getZustatekKreditu() >= (cenaChodu + user.getMaxKredit())))) {
				// Pokud ano, budu se snazit objednat. Upravim si hned stav kreditu.
				user.setZustatekKreditu(user.getZustatekKreditu() - cenaChodu);
			} else {
				// Nothing has been written to the database yet, so returning here needs no
				// rollback.
				LOGGER.info("Nedostatek kreditu pro prevzeti objId:" + id +" " + "z burzy na den: " 
						+ date+". Cena: "+ cenaChodu+ getUserInfoForDebug());
				return false;
			}

			// Kontroluju jestli jeste existuje objednavka s dany ID.
            String sql = "SELECT SUM(kusu) as pocetKs FROM tobjednavky NATURAL JOIN tstravnici NATURAL JOIN tkategorie"
                  + " WHERE vydejna_id=? AND datum=? AND chod_id=? AND Kusu > VydanoKusu AND Burza = 1 AND (tkategorie.velikostPorce is null OR tkategorie.velikostPorce = 0 OR tkategorie.velikostPorce = ?)";

			// Counts pieces still on offer (Kusu > VydanoKusu with Burza = 1) from any offering
			// user at this outlet, date and course. Offers from categories with a portion size are
			// counted only when it matches the current user's, while a null or 0 size matches
			// every user.
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, vydejnaId);
			pstm.setString(2, date.toString());
			pstm.setInt(3, chodId);
			pstm.setInt(4, user.getVelikostPorce());
			rs = pstm.executeQuery();

			if (rs.next()) {
				int pocetKs = 0;
				// SUM over no matching rows still returns one row holding NULL, so the NULL test
				// is how an empty offer is seen and read as 0.
				if (rs.getObject("pocetKs") != null) {
					pocetKs = rs.getInt("pocetKs");
				}
				if (pocetKs == 0) {
					LOGGER.warn("Chyba pri prevzeti objId:" + id +" " + "z burzy na den: " 
							+ date+". Cena: "+ cenaChodu+ getUserInfoForDebug() + " jidlo jiz neexistuje");
					// Gives back the price taken from the in-memory balance when it was checked.
					user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);
					return false;
				} else {
					LOGGER.info("++BURZA++ pocet dostupnych kusu: " + pocetKs 
							+ " den: " + date + " objId:" +id + " " + getUserInfoForDebug());
				}
			} else {
				LOGGER.warn("Chyba pri prevzeti objId:" + id +" " + "z burzy na den: " 
						+ date+". Cena: "+ cenaChodu+ getUserInfoForDebug() + " jidlo jiz neexistuje");
				user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);
				return false;
			}
			// Closed now because rs is reassigned by the next query; the finally block closes only
			// the last result set.
			rs.close();

			// Pokud smi mit stravnik na chod jen jednu porci, zkontroluju, zda uz ho nema objednany.
			if (getUser().isOnlyOneMessPerMeal() && !getUser().isHromadny()) {
				// This check counts the user's pieces of the course for the day whatever their
				// Burza or Platne state, so any existing row blocks the takeover.
				sql = "SELECT SUM(kusu) as pocetKs FROM tobjednavky " +
						" WHERE vydejna_id=? AND datum=? AND chod_id=? "
						+ " AND stravnik_id = ?";
				pstm = con.prepareStatement(sql);
				pstm.setInt(1, vydejnaId);
				pstm.setString(2, date.toString());
				pstm.setInt(3, chodId);
				pstm.setInt(4, user.getId());
				rs = pstm.executeQuery();
				if (rs.next()) {
					int pocetKs = 0;
					if (rs.getObject("pocetKs") != null) {
						pocetKs = rs.getInt("pocetKs");
					}
					// A positive sum means the user already has this course; the reserved price is
					// returned before rejecting.
					if (pocetKs > 0) {
						LOGGER.error("Chyba pri prevzeti objId:" + id +" " + "z burzy na den: " 
								+ date+". Cena: "+ cenaChodu+ getUserInfoForDebug() + " stravnik jiz ma objednavku");
						user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);
						return false;
					} else {
						LOGGER.info("++BURZA++ pocet objednanych kusu: " + rs.getObject("pocetKs") 
								+ " den: " + date + " objId:" +id + " " + getUserInfoForDebug());
					}

				} else {
					LOGGER.error("Chyba pri prevzeti objId:" + id +" " + "z burzy na den: " 
							+ date+". Cena: "+ cenaChodu+ getUserInfoForDebug() + " stravnik jiz ma objednavku");
					user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);
					return false;
				}
				// With the one-portion rule an existing row is reset to exactly one piece instead
				// of being incremented, and it is taken back off the offer by clearing Burza and
				// BurzaDatumCas.
				sql = "insert into tobjednavky (Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id, Kusu,"
						+ " CasObj, DatumObj, ZdrojObj_Id) values (?, 0, ?, ?, ?, 1, CURTIME(),CURDATE(), 3) "
						+ " ON DUPLICATE KEY UPDATE Kusu=1, Burza = 0, BurzaDatumCas = null";

			} else {
				// insert nebo update kdyz objednavka existuje.
				sql = "insert into tobjednavky (Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id, Kusu,"
						+ " CasObj, DatumObj, ZdrojObj_Id) values (?, 0, ?, ?, ?, 1, CURTIME(),CURDATE(), 3) "
						+ " ON DUPLICATE KEY UPDATE Kusu=Kusu + 1, Burza = 0, BurzaDatumCas = null";
			}

			// The same four bindings serve both insert variants, since they differ only in the ON
			// DUPLICATE KEY UPDATE clause.
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, user.getId());
			pstm.setInt(2, vydejnaId);
			pstm.setString(3, date.toString());
			pstm.setInt(4, chodId);
			pstm.execute();

			// Snizim pocet ksu z burzy vybraneho stravnika.
			sql =    "UPDATE tobjednavky				  "
					+ "  SET Kusu=Kusu-1	  "
					+ "WHERE vydejna_id=?  "
					+ "        AND datum=? 	  "
					+ "        AND chod_id=? 	  "
					+ "        AND Kusu > VydanoKusu 	  "
					+ "        AND Burza = 1 "
					+ "        AND stravnik_id = ? "
					+ "ORDER BY BurzaDatumCas LIMIT 1 ";

			// Takes one piece from the offering user's oldest offer: ORDER BY BurzaDatumCas LIMIT
			// 1 picks the row with the earliest offer time among those still having unissued
			// pieces on offer.
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, vydejnaId);
			pstm.setString(2, date.toString());
			pstm.setInt(3, chodId);
			pstm.setInt(4, stravnikId);
			// Zero rows means the offer vanished between the count and now; the rollback also
			// undoes the insert made for the current user just above.
			if (pstm.executeUpdate() == 0) {
				con.rollback();
				LOGGER.warn("Chyba pri prevzeti objId:" + id +" " + "z burzy na den: " 
						+ date+". Cena: "+ cenaChodu+ getUserInfoForDebug() + " stravnik strId: " + stravnikId + " jidlo jiz nenabizi");
				user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);
				return false;
			}
			LOGGER.info("++BURZA++ snizuji pocet kusu u objednavkek " 
					+ " den: " + date + " objId:" +id + " " + getUserInfoForDebug());

			// Pokud je pocet kusu z burzy 0, tak vymazu danou objednavku
			sql =    "DELETE FROM tobjednavky "
					+ "WHERE Vydejna_Id=?  "
					+ "      AND datum=? 		 "
					+ "      AND chod_id=? 		 "
					+ "      AND Kusu < 1 		 "
					+ "      AND VydanoKusu = 0 	 "
					+ "      AND Burza = 1 "
					+ "      AND stravnik_id = ? "
					+ "ORDER BY BurzaDatumCas LIMIT 1 ";
			
			// Removes the offer row only once it has no pieces left and nothing was issued from
			// it, so partly issued rows stay.
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, vydejnaId);
			pstm.setString(2, date.toString());
			pstm.setInt(3, chodId);
			pstm.setInt(4, stravnikId);
			pstm.execute();
			// Insert, decrement and delete become visible together here; every earlier return
			// leaves before any commit.
			con.commit();

			// Prepocitam dotace
			Donation don = new Donation();
			// Prepsani cen pro prevzeti
			if (!don.rewritePrices(user.getId(), (String)date)) {
				// The transfer is already committed at this point, so a false result from here on
				// does not undo it, and the in-memory balance stays reduced.
				LOGGER.error("Nepovedlo se prepsat ceny pro prevzeti z burzy na den: " 
						+ date+". Cena: "+ cenaChodu+ getUserInfoForDebug() );
				return false;
			}

			// Prepsani cen pro puvodniho stravnika
			if (!don.rewritePrices(stravnikId, (String)date)) {
				LOGGER.error("Nepovedlo se prepsat ceny pro prevzeti z burzy na den: " 
						+ date+". Cena: "+ cenaChodu+ " strID: " + stravnikId );
				return false;
			}

			// Aktualizuju zustatek a mesicni spotrebu
			actualizeZustatekKreditu();
			// Both balance and monthly spend are reloaded from the database, replacing the
			// provisional in-memory subtraction.
			actualizeMesicniSpotreba();
			LOGGER.info("***OBJEDNANO+BURZA*** Prevzeto jidlo objId:" + id +"od uzivatele strId: " +stravnikId + " "+
					"na den:" +date+". Cena: "+ cenaChodu +" uzivatelem:" + getUserInfoForDebug());
			StatisticsFunction.insertStatistics(5);
			return true;
		} catch ( NamingException namE) {
			LOGGER.error("Chyba p\u0159i p\u0159evzet\u00ed z burzy . "+namE);
		} catch ( SQLException sqlE) {
			LOGGER.error("Chyba p\u0159i p\u0159evzet\u00ed z burzy . "+sqlE);

		} finally { // Vzdy se vykona at se stane cokoliv
			// The finally block runs on every exit, including the early returns, and releases the
			// last result set, statement, connection and JNDI context.
			if (rs != null) {
				try { rs.close(); }catch(SQLException ignore) {}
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
		return false;
	}


	/**
	 * Takes the user's own order off the exchange by clearing Burza and stamping BurzaDatumCas.
	 * The stravnik_id condition limits it to the current user's rows, and the row count is not
	 * checked, so true comes back even when no row matched.
	 */
	@Override
	public boolean minusBurza(final Object date, final Object id) {
		PreparedStatement pstm = null;
		Context cntx = null;
		Connection con = null;
		try {
			Context init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			DataSource ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();
			// Jako ID prichazi ID objednavky
			int objednavkaId = Integer.parseInt((String) id);

			String sql = "update tobjednavky SET Burza=0, BurzaDatumCas=NOW() WHERE Objednavka_Id=? AND stravnik_id = ?";
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, objednavkaId); // ID objednavky
			pstm.setInt(2, user.getId());
			pstm.execute();

			LOGGER.info("***BURZA*** Objednavka ObjId:" + id +" na den:" + date + " "+
					"odebrana z burzy " +"uzivatelem:" + getUserInfoForDebug());
			StatisticsFunction.insertStatistics(5);
			return true;
		} catch ( NamingException namE) {
			LOGGER.error("Chyba p\u0159i zru\u0161en\u00ed z burzy . "+namE);
		} catch ( SQLException sqlE) {
			LOGGER.error("Chyba p\u0159i zru\u0161en\u00ed z burzy . "+sqlE);

		} finally { // Vzdy se vykona at se stane cokoliv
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
		return false;
	}


	/**
	 * Puts the user's own order on the exchange. The NOW() stamp in BurzaDatumCas is the key
	 * getBurza sorts by, so the earliest offered rows are taken first. As in minusBurza, true is
	 * returned without checking how many rows changed.
	 */
	@Override
	public boolean plusBurza(final Object date, final Object id) {
		PreparedStatement pstm = null;
		Context cntx = null;
		Connection con = null;
		try {
			Context init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			DataSource ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();
			// Jako ID prichazi ID objednavky
			int objednavkaId = Integer.parseInt((String) id);

			String sql = "update tobjednavky SET Burza=1, BurzaDatumCas=NOW() WHERE Objednavka_Id=? AND stravnik_id = ?";
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, objednavkaId); // ID objednavky
			pstm.setInt(2, user.getId());
			pstm.execute();

			LOGGER.info("***BURZA*** Objednavka ObjId:" + id +" na den:" + date + " "+
					"dana do burzy " +"uzivatelem:" + getUserInfoForDebug());
			StatisticsFunction.insertStatistics(5);
			return true;
		} catch ( NamingException namE) {
			LOGGER.error("Chyba p\u0159i p\u0159id\u00e1n\u00ed do burzy . "+namE);
		} catch ( SQLException sqlE) {
			LOGGER.error("Chyba p\u0159i p\u0159id\u00e1n\u00ed do burzy . "+sqlE);

		} finally { // Vzdy se vykona at se stane cokoliv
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
		return false;
	}


	/**
	 * Cancels an order by its order id within one transaction: it checks the cancel time limit,
	 * refunds orders from source 8 with a tplatby row, then marks or deletes the matching rows,
	 * and afterwards rewrites prices and reloads balance and monthly spend.
	 */
	@Override
	public boolean deleteOrder(final Object date, final Object id) {
		PreparedStatement pstm = null;
		Context cntx = null;
		Connection con = null;
		try {
			Context init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			DataSource ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();
			// Jako ID prichazi ID objednavky
			int objednavkaId = Integer.parseInt((String) id);
			// Vraceni ceny plati jen se zrusenim objednavky
			con.setAutoCommit(false);

			// Prekontroluju ze mi jsou ID a casy v limitech
			// A pri tom zjistim limity.
			OrderLimit limit = getLimit((String) date, objednavkaId, 2, con);
			// getLimit with type 2 looks the template up through the order, so a null here means
			// the order id was not found for this user's getVydejna.
			if (limit == null) {
				LOGGER.error("Chyba p\u0159i ru\u0161en\u00ed (delete) objedn\u00e1vky. "
						+ "Nebyl vytvo\u0159en objekt limitu Datum: " + date 
						+ " ObjId: " + id +" . "+getUserInfoForDebug());
				return false;
			}
			// Musi se prekonvertovat datum
			Date parsedDate;
			try {
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				// The date must be yyyy-MM-dd; the same String is bound to the SQL below, so its
				// format matters to both the limit check and the queries.
				parsedDate = formatter.parse((String) date);
			} catch ( ParseException e) {
				LOGGER.error("Chyba p\u0159i ru\u0161en\u00ed (delete) objedn\u00e1vky. "
						+ "Nebylo mo\u017en\u00e9 Parsovat datum. Datum: " + date 
						+ " ObjId: " + id +" . "+getUserInfoForDebug());
				return false;
			}

			// Cancellation after the template's cancel limit is refused; isWeekends is passed so
			// OrderLimit can decide how weekend days count.
			if (limit.isLimitTimeCancelExceeded(parsedDate, globalSetting.isWeekends())) {
				LOGGER.info("Nebylo mo\u017en\u00e9 zru\u0161it (delete) objed\u00e1vku. Vypr\u0161el \u010dasov\u00fd limit. Datum: " + date 
						+ " ObjId: " + id +" . " + getUserInfoForDebug());
				return false;
			}

			// Pokud je objednavka ze zdroje 8, vratim jeji cenu platbou.
			if (getTypObjednavky(objednavkaId, con) == 8) {
				// The refund amount is priced now by order id through getCenaChodu type 2, and the
				// payment row is written before the order is removed. It goes into the same
				// transaction, so the rollback below also removes it.
				double cenaChodu = getCenaChodu((String) date, objednavkaId, 2, con);
				// Vytvorim platbu
				String sql = "INSERT INTO tplatby (Stravnik_Id, Castka, DatumPlatby, ZpusobPlatby_Id, DruhPlatby_Id) values (?, ?, CURDATE(), 9, 1)";
				pstm = con.prepareStatement(sql);
				pstm.setInt(1, user.getId());
				pstm.setDouble(2, cenaChodu);
				pstm.execute();
			}

			// Ted musim zjistit, jestli se ma smazat nebo jestli se ma pouze oznacit jako neplatna
			String sql = "";
			// With isUsePlatne the rows stay but get Platne = -1, which the balance and spend
			// queries exclude through Platne >= 0 and hasNeplatneOrder detects. Without it the
			// rows are deleted. Either way rows with VydanoKusu > 0 are left alone.
			if (globalSetting.isUsePlatne()) {
				// Pokud se pouziva platne, tak to updatuju
				sql = "UPDATE tobjednavky SET Platne = -1 WHERE VydanoKusu=0 AND stravnik_id = ? AND vydejna_id = ? and datum = ?";
			} else {
				// Pokud se nepouziva platne, tak objednavku smazu
				sql = "DELETE FROM tobjednavky WHERE VydanoKusu=0 AND stravnik_id = ? AND vydejna_id = ? and datum = ? ";
			}
			// Under SPEC_CELY_DEN or SPEC_PEVNE_OBJEDNAVKY the statement covers every unissued
			// order of the user on that date at their outlet; otherwise the Objednavka_Id clause
			// limits it to the one order.
			if (getUser().getSpecialniPravidlo() != GlobalSetting.SPEC_CELY_DEN && getUser().getSpecialniPravidlo() != GlobalSetting.SPEC_PEVNE_OBJEDNAVKY) {
				sql += "  AND Objednavka_Id=?";
			}
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, user.getId());
			pstm.setInt(2, getUser().getVydejna());
			pstm.setString(3, (String) date);
			// The fourth parameter exists only when the clause above was appended, so both tests
			// must stay identical or the parameter count stops matching.
			if (getUser().getSpecialniPravidlo() != GlobalSetting.SPEC_CELY_DEN && getUser().getSpecialniPravidlo() != GlobalSetting.SPEC_PEVNE_OBJEDNAVKY) {
				pstm.setInt(4, objednavkaId); // ID objednavky
			}

			// No matching unissued row: the rollback discards the refund payment inserted above as
			// well.
			if (pstm.executeUpdate() == 0) {
				con.rollback();
				LOGGER.info("Nebylo mo\u017en\u00e9 zru\u0161it (delete) objed\u00e1vku. Objedn\u00e1vka nenalezena nebo vyd\u00e1na. Datum: " + date 
						+ " ObjId: " + id +" . " + getUserInfoForDebug());
				return false;
			}
			con.commit();

			// Prepocitam dotace
			Donation don = new Donation();
			// The cancellation is committed before prices are rewritten, so a false result here
			// still leaves the order cancelled.
			if (!don.rewritePrices(user.getId(), (String)date)) {
				LOGGER.error("Nepovedlo se prepsat ceny pro zruseni (delete) objednavky na den: "
						+ date  + getUserInfoForDebug());
				return false;
			}

			// Aktualizuju zustatek a mesicni spotrebu
			actualizeZustatekKreditu();
			// Unlike makeOrder, the balance is reloaded from the database here because the refund
			// and the cancelled rows change it.
			actualizeMesicniSpotreba();
			LOGGER.info("***ZRUSENO*** (delete) Objednavka ObjId:" + id +" na den:" + date + " "+
					"uzivatelem:" + getUserInfoForDebug());
			StatisticsFunction.insertStatistics(2);
			return true;
		} catch ( NamingException namE) {
			LOGGER.error("Chyba p\u0159i ru\u0161en\u00ed objedn\u00e1vky . "+namE);
		} catch ( SQLException sqlE) {
			LOGGER.error("Chyba p\u0159i ru\u0161en\u00ed objedn\u00e1vky . "+sqlE);

		} finally { // Vzdy se vykona at se stane cokoliv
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
		return false;
	}


	/**
	 * Orders at the user's own outlet taken from getVydejna.
	 */
	@Override
	public boolean makeOrder(final Object date, final Object id) {
		return makeOrder(date, id, this.user.getVydejna());
	}

	/**
	 * Plain ordering without replacing earlier orders of the same course type.
	 */
	@Override
	public boolean makeOrder(final Object date, final Object id, final int vydejnaId) {
		return makeOrder(date, id, vydejnaId, false);
	}

	/**
	 * Creates or revives the user's order of course id at outlet vydejnaId. With reorder set, it
	 * first deletes the user's orders of the same course type that day, skips the credit check and
	 * reloads the balance afterwards.
	 */
	@Override
	public boolean makeOrder(final Object date, final Object id, final int vydejnaId, final boolean reorder) {
		PreparedStatement pstm = null;
		Context cntx = null;
		Connection con = null;
		Date parsedDate = null;
		try {
			Context init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			DataSource ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			// No setAutoCommit(false) here, so every statement commits on its own; deletions made
			// for a reorder persist even if a later step fails.
			con = ds.getConnection();

			int chodId = Integer.parseInt((String) id);
			// Prekontroluju ze mi jsou ID a casy v limitech
			// A pri tom zjistim limity.
			OrderLimit limit = getLimit((String) date, chodId, 1, con);
			// getLimit type 1 looks the template up by course id, outlet getVydejna and category
			// for the given date.
			if (limit == null) {
				LOGGER.error("Chyba p\u0159i vytv\u00e1\u0159en\u00ed (create) objedn\u00e1vky. "
						+ "Nebyl vytvo\u0159en objekt limitu Datum: " + date 
						+ " ChodId: " + id +" . "+getUserInfoForDebug());
				return false;
			}
			// Musi se prekonvertovat datum
			try {
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				parsedDate = formatter.parse((String) date);
			} catch ( ParseException e) {
				LOGGER.error("Chyba p\u0159i vytv\u00e1\u0159en\u00ed (create) objedn\u00e1vky. "
						+ "Nebylo mo\u017en\u00e9 Parsovat datum. Datum: " + date 
						+ " ObjId: " + id +" . "+getUserInfoForDebug());
				return false;
			}
			// Ordering past the template's order limit is refused before any credit is reserved,
			// so this return needs no balance restore.
			if (limit.isLimitTimeOrderExceeded(parsedDate, globalSetting.isWeekends())) {
				LOGGER.info("Nebylo mo\u017en\u00e9 objednat (create) objed\u00e1vku. Vypr\u0161el \u010dasov\u00fd limit. Datum: " + date 
						+ " ObjId: " + id +" . " + getUserInfoForDebug());
				return false;
			}

			// Nejdrive se zkontrolu jestli mam dostatecny pocet kreditu
			double cenaChodu = getCenaChodu((String) date, chodId, 1, con);
			// On a reorder the credit check and the in-memory subtraction are skipped;
			// actualizeZustatekKreditu at the end sets the balance from the database instead.
			if (!reorder) {
				// Besides the credit tests shared with getBurza, SPEC_NEMOZNOST_ODHLASEK and
				// SPEC_CELY_DEN users pass regardless of balance, which can then go below zero in
				// memory.
				if ( (user.getZustatekKreditu() >= cenaChodu) || (!user.isKontrolovatKredit() && ( user.getZustatekKreditu() >= (cenaChodu + user.getMaxKredit())))
						|| GlobalSetting.SPEC_NEMOZNOST_ODHLASEK == getUser().getSpecialniPravidlo() || GlobalSetting.SPEC_CELY_DEN == getUser().getSpecialniPravidlo()) {
					// Pokud ano, budu se snazit objednat. Upravim si hned stav kreditu.
					user.setZustatekKreditu(user.getZustatekKreditu() - cenaChodu);
				} else {
					LOGGER.info("Nedostatek kreditu pro objedn\u00e1n\u00ed (create). Datum: " + date 
							+ " ChodId: " + id +" . "+getUserInfoForDebug());
					return false;
				}
			}
			// Pokud mam preobjednavat, musim se zbavit predchozi objednavky

			if (reorder) {
				String sql;
				// 1] Zjistim typ chodu
				sql = "SELECT typchodu FROM tchody "
						+ "WHERE chod_id = ?";
				// Reads the course's typchodu so that earlier orders of the same type can be
				// replaced.
				pstm = con.prepareStatement(sql);
				pstm.setInt(1, chodId);
				pstm.execute();
				int typChodu;
				ResultSet rs = pstm.getResultSet();
				if (rs.next()) {
					typChodu = rs.getInt("typchodu");
				} else {
					
					LOGGER.error("Nebyl nalezen typ chodu pro preobjednavku");
					// If the course is missing, typChodu falls back to 0, so the next query
					// deletes the user's orders of type 0 for the day.
					typChodu = 0;
				}
				try { rs.close(); } catch (SQLException ignore) {}

				// 2] Smazu objednavky stejneho typu chodu
				sql = "SELECT objednavka_id FROM tobjednavky "
                    + " LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id"
                    + " WHERE datum = ? and vydejna_id = ? " 
                    + "and stravnik_id = ? and tchody.typchodu = ?";
				// The LEFT JOIN to tchody plus the typchodu test keeps only orders whose course
				// has the looked-up type; this includes an existing order of the same course,
				// which the insert below then recreates.
				pstm = con.prepareStatement(sql);
				pstm.setString(1, date.toString());
				pstm.setInt(2, vydejnaId);
				pstm.setInt(3, user.getId());
				pstm.setInt(4, typChodu);
				pstm.execute();
				rs = pstm.getResultSet();
				// Each id found is deleted by its own statement while the result set of the select
				// is still being read.
				while (rs.next()) {
					sql = "DELETE FROM tobjednavky WHERE objednavka_id = ?";
					pstm = con.prepareStatement(sql);
					pstm.setInt(1, rs.getInt("objednavka_id"));
					pstm.execute();
				}

				try { rs.close(); } catch (SQLException ignore) {}
			}

			// insert nebo update kdyz objednavka existuje.
			String sql = "insert into tobjednavky (Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum," 
					+ " Chod_Id,Kusu, CasObj, DatumObj, ZdrojObj_Id, platne, VlastChodu_Id) values" 
					+ " (?, 0, ?, ?, ?, 1, CURTIME(),CURDATE(), 3, ?, ?)"
					+ " ON DUPLICATE KEY UPDATE CasObj=CURTIME(), Platne = 1, ZdrojObj_Id = 3";
			// A new row starts with one piece and source 3. On a duplicate key only CasObj, Platne
			// and ZdrojObj_Id are reset, so an existing row keeps its Kusu and VlastChodu_Id.
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, user.getId());
			pstm.setInt(2, vydejnaId);
			pstm.setString(3, date.toString());
			pstm.setInt(4, chodId);
			// Platne is written as 1 when isUsePlatne is off and as 0 when it is on; a duplicate
			// row always gets Platne = 1.
			pstm.setBoolean(5, !globalSetting.isUsePlatne());
			// Stores the user's getVlastnostChodu with the new order row.
			pstm.setInt(6, getUser().getVlastnostChodu());
			pstm.execute();

			// Prepocitam dotace
			Donation don = new Donation();
			// The order row is already committed, so a false result here leaves it in place with
			// the in-memory balance reduced.
			if (!don.rewritePrices(user.getId(), (String)date)) {
				LOGGER.error("Nepovedlo se prepsat ceny pro vytvoreni (create)  objednavky na den: "
						+ date  + getUserInfoForDebug());
				return false;
			}

			// Aktualizuju mesicni spotrebu
			actualizeMesicniSpotreba();
			// Only reorders reload the balance; a plain order keeps the balance reduced in memory
			// by the price from the credit check.
			if (reorder) {
				actualizeZustatekKreditu();
			}
			LOGGER.info("***OBJEDNANO*** (create) Objednavka ChodId:" + id 
					+" na den:" + date + " "+
					"uzivatelem:" + getUserInfoForDebug());
			StatisticsFunction.insertStatistics(1);
			return true;
		} catch ( NamingException namE) {
			LOGGER.error("Chyba p\u0159i objedn\u00e1v\u00e1n\u00ed . "+namE);
		} catch ( SQLException sqlE) {
			LOGGER.error("Chyba p\u0159i objedn\u00e1v\u00e1n\u00ed . "+sqlE);

		} finally { // Vzdy se vykona at se stane cokoliv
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
		return false;
	}




	/**
	 * Adds one piece to an existing order of the user. The price is reserved from the in-memory
	 * balance first, and each later rejection adds it back.
	 */
	@Override
	public boolean plusOrder(final Object date, final Object id) {
		PreparedStatement pstm = null;
		Context cntx = null;
		Connection con = null;
		try {
			Context init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			DataSource ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();
			// Jako ID prichazi ID objednavky
			int objednavkaId = Integer.parseInt((String) id);

			// Nejdrive se zkontrolu jestli mam dostatecny pocet kreditu
			double cenaChodu = getCenaChodu((String) date, objednavkaId, 2, con);
			// Same credit rule as getBurza; the price comes from getCenaChodu type 2, so id is an
			// order id and the price reflects how many pieces the user already has that day.
			if ( (user.getZustatekKreditu() >= cenaChodu) || (!user.isKontrolovatKredit() && ( user.getZustatekKreditu() >= (cenaChodu + user.getMaxKredit())))) {
				// Pokud ano, budu se snazit objednat. Upravim si hned stav kreditu.
				user.setZustatekKreditu(user.getZustatekKreditu() - cenaChodu);
			} else {
				LOGGER.info("Nedostatek kreditu pro objedn\u00e1n\u00ed (+1). Datum: " + date 
						+ " ChodId: " + id +" . "+getUserInfoForDebug());
				return false;
			}


			// Prekontroluju ze mi jsou ID a casy v limitech
			// A pri tom zjistim limity.
			OrderLimit limit = getLimit((String) date, objednavkaId, 2, con);
			if (limit == null) {
				LOGGER.error("Chyba p\u0159i vytv\u00e1\u0159en\u00ed (+1) objedn\u00e1vky. "
						+ "Nebyl vytvo\u0159en objekt limitu Datum: " + date 
						+ " ObjId: " + id +" . "+getUserInfoForDebug());
				// No limit template found: the reserved price is returned before failing.
				user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);
				return false;
			}
			// Musi se prekonvertovat datum
			Date parsedDate;
			try {
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				parsedDate = formatter.parse((String) date);
			} catch ( ParseException e) {
				// An unparsable date fails without a log entry, after giving back the reserved
				// price.
				user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);
				return false;
			}
			if (limit.isLimitTimeOrderExceeded(parsedDate, globalSetting.isWeekends())) {
				LOGGER.info("Nebylo mo\u017en\u00e9 vytvo\u0159it (+1) objed\u00e1vku. Vypr\u0161el \u010dasov\u00fd limit. Datum: " + date 
						+ " ObjId: " + id +" . " + getUserInfoForDebug());
				user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);
				return false;
			}


			// Navysim pocet kusu objednavky
			String sql = "update tobjednavky SET Kusu=Kusu+1, platne = 1 WHERE Objednavka_Id=?  AND stravnik_id = ?";
			// The stravnik_id condition limits the increment to the user's own order and sets
			// Platne back to 1; the changed row count is not checked.
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, objednavkaId); // ID objednavky
			pstm.setInt(2, user.getId());
			pstm.execute();

			Donation don = new Donation();
			if (!don.rewritePrices(user.getId(), (String)date)) {
				LOGGER.error("Nepovedlo se prepsat ceny pro pridani (+1) objednavky na den: "
						+ date  + getUserInfoForDebug() );
				return false;
			}
			// Aktualizuju mesicni spotrebu
			actualizeMesicniSpotreba();
			LOGGER.info("***OBJEDNANO*** (+1) ObjId:" + id +" na den:" + date + " "+
					"uzivatelem:" + getUserInfoForDebug());
			StatisticsFunction.insertStatistics(3);
			return true;
		} catch ( NamingException namE) {
			LOGGER.error("Chyba p\u0159i p\u0159id\u00e1v\u00e1n\u00ed objedn\u00e1vky . "+namE);
		} catch ( SQLException sqlE) {
			LOGGER.error("Chyba p\u0159i p\u0159id\u00e1v\u00e1n\u00ed objedn\u00e1vky . "+sqlE);

		} finally { // Vzdy se vykona at se stane cokoliv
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
		return false;
	}

	/**
	 * Removes one piece from the user's order, adding its price to the in-memory balance up front
	 * and subtracting it again on every rejection.
	 */
	@Override
	public boolean minusOrder(final Object date, final Object id) {
		PreparedStatement pstm = null;
		Context cntx = null;
		Connection con = null;
		try {
			Context init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			DataSource ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();
			// Jako ID prichazi ID objednavky
			int objednavkaId = Integer.parseInt((String) id);

			// Prekontroluju ze mi jsou ID a casy v limitech
			// A pri tom zjistim limity.
			OrderLimit limit = getLimit((String) date, objednavkaId, 2, con);
			if (limit == null) {
				LOGGER.error("Chyba p\u0159i ru\u0161en\u00ed (-1) objedn\u00e1vky. "
						+ "Nebyl vytvo\u0159en objekt limitu Datum: " + date 
						+ " ObjId: " + id +" . "+getUserInfoForDebug());
				return false;
			}
			// The price is read before the update, so the amount credited is the price of the
			// current piece count rather than the count after removal.
			double cenaChodu = getCenaChodu((String) date, objednavkaId, 2, con);
			user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);
			// Musi se prekonvertovat datum
			Date parsedDate;
			try {
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				parsedDate = formatter.parse((String) date);
			} catch ( ParseException e) {
				LOGGER.error("Chyba p\u0159i ru\u0161en\u00ed (-1) objedn\u00e1vky. "
						+ "Nebylo mo\u017en\u00e9 Parsovat datum. Datum: " + date 
						+ " ObjId: " + id +" . "+getUserInfoForDebug());
				user.setZustatekKreditu(user.getZustatekKreditu() - cenaChodu);
				return false;
			}

			if (limit.isLimitTimeCancelExceeded(parsedDate, globalSetting.isWeekends())) {
				LOGGER.info("Nebylo mo\u017en\u00e9 zru\u0161it (-1) objed\u00e1vku. Vypr\u0161el \u010dasov\u00fd limit. Datum: " + date 
						+ " ObjId: " + id +" . " + getUserInfoForDebug());
				user.setZustatekKreditu(user.getZustatekKreditu() - cenaChodu);
				return false;
			}

			// Snizim pocet kusu, jen pokud je objednano vic kusu nez vydano
			String sql = "update tobjednavky SET Kusu=Kusu-1, platne = 1 WHERE Objednavka_Id=?" +
			" AND Kusu>VydanoKusu AND stravnik_id = ?";
			// Only pieces not yet issued can be removed (Kusu > VydanoKusu); an order with all
			// pieces issued matches no row.
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, objednavkaId); // ID objednavky
			pstm.setInt(2, user.getId());
			// Zero rows also covers an order id that does not belong to this user, because of the
			// stravnik_id condition.
			if (pstm.executeUpdate() == 0) {
				LOGGER.info("Nebylo mo\u017en\u00e9 zru\u0161it (-1) objed\u00e1vku. Nen\u00ed co odebrat. Datum: " + date 
						+ " ObjId: " + id +" . " + getUserInfoForDebug());
				user.setZustatekKreditu(user.getZustatekKreditu() - cenaChodu);
				return false;
			}

			Donation don = new Donation();
			// Prepocitam dotace
			if (!don.rewritePrices(user.getId(), (String)date)) {
				LOGGER.error("Nepovedlo se prepsat ceny pro odebrani (-1) objednavky na den: "
						+ date  + getUserInfoForDebug() );
				return false;
			}
			// Aktualizuju mesicni spotrebu
			actualizeMesicniSpotreba();
			LOGGER.info("***ZRUSENO*** (-1). ObjId:" + id +" na den:" + date + " "+
					"uzivatelem:" + getUserInfoForDebug());
			StatisticsFunction.insertStatistics(4);
			return true;
		} catch ( NamingException namE) {
			LOGGER.error("Chyba p\u0159i odeb\u00edr\u00e1n\u00ed objedn\u00e1vky . "+namE);
		} catch ( SQLException sqlE) {
			LOGGER.error("Chyba p\u0159i odeb\u00edr\u00e1n\u00ed objedn\u00e1vky . "+sqlE);

		} finally { // Vzdy se vykona at se stane cokoliv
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
		return false;
	}




	/**
	 * Balance from the fixed start date set below up to endDate for the held user.
	 */
	@Override
	public double getZustatekKreditu(final Date endDate) {
		return (getZustatekKreditu(user.getId(), null, endDate));
	}


	/**
	 * Computes the balance as of endDate: payments minus priced orders before startDate, plus
	 * payments minus priced orders between the two dates, plus the latest closing balance on or
	 * before startDate. The result is also written into the held user, even when userId is someone
	 * else.
	 */
	@Override
	public double getZustatekKreditu(final int userId, final Date startDate, final Date endDate) {
		PreparedStatement pstm = null;
		ResultSet rs = null;
		Context cntx = null;
		Connection con = null;
		Date realStartingDate = startDate;
		// Calendar months count from zero, so the month argument 1 here is the second month of the
		// year; this fixed date stands for "from the beginning".
		if (startDate == null) {
			Calendar cal = Calendar.getInstance(); 
			cal.set(2000,1,1);
			realStartingDate = cal.getTime();
		}
		try {
			Context init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			DataSource ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();
			// userId is concatenated into the SQL text, so only the seven date placeholders are
			// bound. TPohled and TPlat cover the range, TPohledHist and TPlatHist everything
			// before the start, TUzav the newest closing row; order pieces are priced with Cena1
			// for KusuC1 and Cena2 for KusuC2, under the category and price validity windows.
			String sql = "SELECT TStrav.Stravnik_Id, "+
 "IFNULL(TPohledHist.ObjednanoHist, 0) AS ObjednanoHist, "+
 "IFNULL(TPlatHist.ZaplacenoHist, 0) AS ZaplacenoHist, "+
 "IFNULL(TPlatHist.ZaplacenoHist,0) - IFNULL(TPohledHist.ObjednanoHist, 0) AS Pocatek, "+
 "IFNULL(TPohled.Objednano, 0) AS Objednano, "+
 "IFNULL(TPlat.Zaplaceno, 0) AS Zaplaceno, "+
 "IFNULL(TPlatHist.ZaplacenoHist,0) - IFNULL(TPohledHist.ObjednanoHist,0) "+
                         "+ IFNULL(TPlat.Zaplaceno,0) - IFNULL(TPohled.Objednano,0) "+
                         "+ IFNULL(TUzav.ZustatekKontaUz,0) AS ZustatekKonta "+
 "FROM "+
                         "(SELECT DISTINCT TS.Stravnik_Id FROM tstravnici AS TS "+
 "WHERE stravnik_id="+userId+") as TStrav "+
"LEFT JOIN (SELECT TS.Stravnik_Id, "+
					"SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) "+
                          "+ SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS Objednano "+
  "FROM tcenik AS TCen "+
                         "LEFT JOIN tstravnici AS TS "+
           "ON (TS.Kategorie_Id = TCen.Kategorie_Id) "+
                         "LEFT JOIN tobjednavky AS TObj "+
                         "ON (TS.Stravnik_Id = TObj.Stravnik_Id) "+
                         "AND (TCen.Chod_Id = TObj.Chod_Id) "+
                         "LEFT JOIN tchody AS TCh "+
                         "ON (TCh.Chod_Id = TObj.Chod_Id) "+
 "WHERE (TObj.Datum BETWEEN ? "+
                                            "AND ?) "+
                         "AND (((TObj.Datum <=TS.PlatnostDo) "+
 "OR (TS.PlatnostDo IS NULL) "+
 "OR (TS.PlatnostDo = '0000-00-00')) AND (TObj.Datum >=TS.PlatnostOd)) "+
 "AND TObj.Platne >= 0 "+
 "AND (TS.Stravnik_Id = "+userId+") "+
    "and ((TCen.PlatnostCenyOd <= TObj.Datum) "+
                                    "and  ((TCen.PlatnostCenyDo >= TObj.Datum) "+
     "or (TCen.PlatnostCenyDo is null ))) "+
 "GROUP BY TS.Stravnik_Id "+
 "ORDER BY TS.Stravnik_Id) AS TPohled "+
 "ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id) "+
 "LEFT JOIN "+
                     "(SELECT TS.Stravnik_Id, "+
                         "SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) "+
                         "+ SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS ObjednanoHist "+
                         "FROM tcenik AS TCen "+
                         "LEFT JOIN tstravnici AS TS "+
                         "ON (TS.Kategorie_Id = TCen.Kategorie_Id) "+
                         "LEFT JOIN tobjednavky AS TObj "+
                         "ON (TS.Stravnik_Id = TObj.Stravnik_Id) "+
                         "AND (TCen.Chod_Id = TObj.Chod_Id) "+
                         "LEFT JOIN tchody AS TCh "+
                         "ON (TCh.Chod_Id = TObj.Chod_Id) "+
 "WHERE (TObj.Datum < ?) "+
 "AND (((TObj.Datum <=TS.PlatnostDo) "+
 "OR (TS.PlatnostDo IS NULL) "+
 "OR (TS.PlatnostDo = '0000-00-00')) AND (TObj.Datum >=TS.PlatnostOd)) "+
 "AND TObj.Platne >= 0 "+
 "AND (TS.Stravnik_Id = "+userId+") "+
	"and ((TCen.PlatnostCenyOd <= TObj.Datum) "+
																					"and "+
                                    "((TCen.PlatnostCenyDo >= TObj.Datum) "+
                                    "or (TCen.PlatnostCenyDo is null ))) "+
 "GROUP BY TS.Stravnik_Id "+
 "ORDER BY TS.Stravnik_Id) AS TPohledHist ON (TStrav.Stravnik_Id = TPohledHist.Stravnik_Id) "+
 "LEFT JOIN "+
                     "(SELECT TUz.Stravnik_Id, "+
                         "TUz.ZustatekKontaUz FROM tuzaverka AS TUz "+
 "WHERE TUz.DatumUzaverky = (SELECT MAX(TUm.DatumUzaverky) FROM tuzaverka AS TUm "+
                         "WHERE TUm.Stravnik_Id = TUz.Stravnik_Id AND TUm.DatumUzaverky <= ?)) AS TUzav "+
                         "ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id) "+
 "LEFT JOIN "+
                     "(SELECT TPL.Stravnik_Id, "+
                         "SUM(TPL.Castka) AS Zaplaceno "+
                         "FROM tplatby AS TPL "+
                         "LEFT JOIN tdruhplatby AS TDP "+
                         "ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) "+
                         "AND TPL.Stravnik_Id = "+userId+" "+
 "WHERE (TDP.DruhPlatbyKonto >0) AND "+
 "DatumPlatby BETWEEN ? AND ? "+
                         "GROUP BY TPL.Stravnik_Id) AS TPlat "+
                         "ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id) "+
 "LEFT JOIN "+
                     "(SELECT TPL.Stravnik_Id, "+
                         "SUM(TPL.Castka) AS ZaplacenoHist "+
                         "FROM tplatby AS TPL "+
                         "LEFT JOIN tdruhplatby AS TDP "+
                                            "ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) "+
                         "AND TPL.Stravnik_Id = "+userId+" "+
 "WHERE (TDP.DruhPlatbyKonto >0) AND "+
 "DatumPlatby < ? "+
                         "GROUP BY TPL.Stravnik_Id) AS TPlatHist "+
                         "ON (TStrav.Stravnik_Id = TPlatHist.Stravnik_Id)";
			pstm = con.prepareStatement(sql);

			// Order of placeholders in the SQL: 1 and 2 are the TPohled range, 3 the TPohledHist
			// bound, 4 the TUzav bound, 5 and 6 the TPlat range and 7 the TPlatHist bound.
			pstm.setDate(1, new java.sql.Date(realStartingDate.getTime()));
			pstm.setDate(2, new java.sql.Date(endDate.getTime()));
			pstm.setDate(3, new java.sql.Date(realStartingDate.getTime()));

			pstm.setDate(4, new java.sql.Date(realStartingDate.getTime()));
			pstm.setDate(5, new java.sql.Date(realStartingDate.getTime()));
			pstm.setDate(6, new java.sql.Date(endDate.getTime()));
			pstm.setDate(7, new java.sql.Date(realStartingDate.getTime()));




			rs = pstm.executeQuery();

			if (rs.next()) {
				// The same column value is stored into the held user and returned.
				user.setZustatekKreditu(rs.getDouble("ZustatekKonta"));
				return rs.getDouble("ZustatekKonta");
			} else {
				LOGGER.error("Nebyl nalezen \u017e\u00e1dn\u00fd z\u00e1znam pro v\u00fdpo\u010det stavu kreditu. "
						+ getUserInfoForDebug() );
				return 0.0;
			}
			
		} catch ( NamingException namE) {
			LOGGER.error("Chyba p\u0159i v\u00fdpo\u010dtu stavu kreditu. " + namE);
		} catch ( SQLException sqlE) {
			LOGGER.error("Chyba p\u0159i v\u00fdpo\u010dtu stavu kreditu. " + sqlE);

		} finally { // Vzdy se vykona at se stane cokoliv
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
		return 0.0;
	}

	/**
	 * Current balance of the held user; getZustatekKreditu(int) also stores it into the user
	 * object.
	 */
	@Override
	public double actualizeZustatekKreditu() {
		return (getZustatekKreditu(user.getId()));

	}

	/**
	 * Computes the current balance of userId as closing balance plus account payments minus priced
	 * valid orders, leaving out orders from source 8, and writes it into the held user. The query
	 * is chosen by isUseDonation.
	 */
	@Override
	public double getZustatekKreditu(final int userId) {
		Statement stm = null;
		ResultSet rs = null;
		Context cntx = null;
		Connection con = null;
		try {
			Context init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			DataSource ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();
			String sql;
			// With donations, pieces are split into KusuC1 at Cena1 and KusuC2 at Cena2 and the
			// total is rounded to one decimal place; the closing balance is taken on or before
			// current_date.
			if (globalSetting.isUseDonation()) {
				sql = "SELECT TStrav.Stravnik_Id, ROUND(IFNULL(TPohled.Objed1DPH,0)*(-1) + IFNULL(TPlat.Castka,0)"
						+" + IFNULL(TUzav.ZustatekKontaUz,0),1) AS ZustatekKonta " 
						+" FROM (SELECT DISTINCT TS.Stravnik_Id FROM tstravnici AS TS WHERE stravnik_id= "+ userId + ") as TStrav "
						+" LEFT JOIN (SELECT TS.Stravnik_Id, SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH)"
						+ " + SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS Objed1DPH "
						+" FROM tcenik AS TCen "
						+" LEFT JOIN tobjednavky AS TObj ON (TObj.Stravnik_Id =" + userId +") "
						+" AND (TCen.Chod_Id = TObj.Chod_Id)"
						+" LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) "
						+" and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null )))"
						+" LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id) WHERE TObj.Platne >= 0 AND (((TObj.Datum <=TS.PlatnostDo)"
						+" OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00')) AND (TObj.Datum >=TS.PlatnostOd)) " 
						+" AND TObj.ZdrojObj_Id <> 8 AND (TS.Stravnik_Id = " + userId + ") GROUP BY TS.Stravnik_Id ORDER BY TS.Stravnik_Id) AS TPohled "
						+" ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id) "
						+" LEFT JOIN (SELECT TUz.Stravnik_Id, TUz.ZustatekKontaUz FROM tuzaverka AS TUz "
						+" WHERE TUz.DatumUzaverky = (SELECT MAX(TUm.DatumUzaverky) FROM tuzaverka AS TUm"
						+" WHERE TUm.Stravnik_Id = TUz.Stravnik_Id AND TUm.DatumUzaverky <= current_date)) AS TUzav ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id) "
						+" LEFT JOIN (SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS Castka FROM tplatby AS TPL "
						+" LEFT JOIN tdruhplatby AS TDP ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) AND TPL.Stravnik_Id =  " + userId 
						+" WHERE (TDP.DruhPlatbyKonto >0) GROUP BY TPL.Stravnik_Id) AS TPlat ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id) ";
			} else {
				// Without donations every piece in Kusu is priced at Cena1VcetneDPH and nothing is
				// rounded; the closing balance is taken on or before now().
				sql = "SELECT TStrav.Stravnik_Id, IFNULL(TPohled.Objed1DPH,0)*(-1) "+
 "+ IFNULL(TPlat.Castka,0) + IFNULL(TUzav.ZustatekKontaUz,0) AS ZustatekKonta "+
 "FROM (SELECT DISTINCT TS.Stravnik_Id FROM tstravnici AS TS "+
 "WHERE stravnik_id="+userId+") as TStrav "+
"LEFT JOIN (SELECT TS.Stravnik_Id, SUM(IFNULL(TObj.Kusu,0) * TCen.Cena1VcetneDPH) AS Objed1DPH "+
 "FROM tcenik AS TCen "+
 "LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) "+
 "LEFT JOIN tobjednavky AS TObj ON (TS.Stravnik_Id = TObj.Stravnik_Id) AND (TCen.Chod_Id = TObj.Chod_Id) "+
 "LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id) "+
 "WHERE TObj.Platne >= 0 AND TObj.ZdrojObj_Id <> 8 AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = \"0000-00-00\")) AND (TObj.Datum >=TS.PlatnostOd)) "+
 "AND (TS.Stravnik_Id = "+ userId + ") "+
 "and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "+
 "GROUP BY TS.Stravnik_Id ORDER BY TS.Stravnik_Id) AS TPohled ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id) "+
 "LEFT JOIN (SELECT TUz.Stravnik_Id, TUz.ZustatekKontaUz FROM tuzaverka AS TUz "+
 "WHERE TUz.DatumUzaverky = (SELECT MAX(TUm.DatumUzaverky) FROM tuzaverka AS TUm "+
 "WHERE TUm.Stravnik_Id = TUz.Stravnik_Id AND TUm.DatumUzaverky <= now())) AS TUzav "+
 "ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id) "+
                         "LEFT JOIN (SELECT TPL.Stravnik_Id, "+
                         "SUM(TPL.Castka) AS Castka "+
                         "FROM tplatby AS TPL "+
                         "LEFT JOIN tdruhplatby AS TDP "+
                         "ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) "+
                         "AND TPL.Stravnik_Id = "+userId+" "+
 "WHERE (TDP.DruhPlatbyKonto >0) GROUP BY TPL.Stravnik_Id) AS TPlat "+
                         "ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id)";
			}

			stm = con.createStatement();

			rs = stm.executeQuery(sql);

			if (rs.next()) {
				// A missing row leaves the stored balance unchanged and returns 0.0.
				user.setZustatekKreditu(rs.getDouble("ZustatekKonta"));
				return rs.getDouble("ZustatekKonta");
			} else {
				LOGGER.error("Nebyl nalezen \u017e\u00e1dn\u00fd z\u00e1znam pro v\u00fdpo\u010det stavu kreditu. "
						+ getUserInfoForDebug() );
			return 0.0;
			}
		} catch ( NamingException namE) {
			LOGGER.error("Chyba p\u0159i v\u00fdpo\u010dtu stavu kreditu. " + namE);
		} catch ( SQLException sqlE) {
			LOGGER.error("Chyba p\u0159i v\u00fdpo\u010dtu stavu kreditu. " + sqlE);

		} finally { // Vzdy se vykona at se stane cokoliv
			if (rs != null) {
				try { rs.close(); } catch (SQLException ignore) {}
			}
			if (stm != null) {
				try { stm.close(); }catch (SQLException ignore) {}
			}
			if (con != null) {
				try { con.close();}catch (SQLException ignore) {}
			}
			if (cntx != null) {
				try { cntx.close();} catch (Exception ignore) {}
			}
		}
		return 0.0;
	}


	/**
	 * Sums the user's valid orders dated in the current calendar month, priced with Cena1 for
	 * KusuC1 and Cena2 for KusuC2, stores the total as the user's monthly spend and returns it.
	 */
	@Override
	public double actualizeMesicniSpotreba() {
		Statement stm = null;
		ResultSet rs = null;
		Context cntx = null;
		Connection con = null;
		try {
			Context init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			DataSource ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();
			// The window starts at CURDATE() minus DAY(NOW()) - 1 days: on the 17th it goes back
			// 16 days to the 1st, and it ends at LAST_DAY(CURDATE()). When no row matches, the
			// stored spend is left unchanged and 0.0 is returned.
			String sql = "SELECT SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH)" +
			" + SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS CelkemCel" +
			" FROM tcenik AS TCen" +
			" LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id)" +
			" LEFT JOIN tobjednavky AS TObj ON (TS.Stravnik_Id = TObj.Stravnik_Id)" +
			" AND (TCen.Chod_Id = TObj.Chod_Id)" +
			" AND (TS.Stravnik_Id = " + user.getId() +  ")" +
			" WHERE TObj.Platne >= 0 AND" +
			 " (TObj.Datum BETWEEN DATE_ADD(CURDATE(), INTERVAL -DAY(NOW())+1 DAY)" +
			 " AND LAST_DAY(CURDATE()))" +
  			" and ((TCen.PlatnostCenyOd <= TObj.Datum) and" +
  			"  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null )))" +
  			" AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00') )" +
  			" AND (TObj.Datum >=TS.PlatnostOd)) group by TS.stravnik_id";

			stm = con.createStatement();
			rs = stm.executeQuery(sql);
			if (rs.next()) {
				user.setMesicniSpotreba(rs.getDouble("CelkemCel"));
				return rs.getDouble("CelkemCel");
			} else {
				LOGGER.warn("Nebyl nalezen \u017e\u00e1dn\u00fd z\u00e1znam pro v\u00fdpo\u010det m\u011bs\u00ed\u010dn\u00ed spot\u0159eby. "
						+ getUserInfoForDebug() );
			return 0.0;
			}
		} catch ( NamingException namE) {
			LOGGER.error("Chyba p\u0159i v\u00fdpo\u010dtu stavu kreditu. " + namE);
		} catch ( SQLException sqlE) {
			LOGGER.error("Chyba p\u0159i v\u00fdpo\u010dtu stavu kreditu. " + sqlE);

		} finally { // Vzdy se vykona at se stane cokoliv
			if (rs != null) {
				try { rs.close(); } catch (SQLException ignore) {}
			}
			if (stm != null) {
				try { stm.close(); }catch (SQLException ignore) {}
			}
			if (con != null) {
				try { con.close();}catch (SQLException ignore) {}
			}
			if (cntx != null) {
				try { cntx.close();} catch (Exception ignore) {}
			}
		}
		return 0.0;
	}

	/**
	 * True when the user has, for that date and course id, a row marked invalid with Platne = -1,
	 * as deleteOrder writes when isUsePlatne is on.
	 */
	@Override
	public boolean hasNeplatneOrder(final Object date, final Object id) {
		ResultSet rs = null;
		PreparedStatement pstm = null;
		Context cntx = null;
		Connection con = null;
		try {
			Context init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			DataSource ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();

			int chodId = Integer.parseInt((String) id);
			Date parsedDate = null;
			// The parsed date is not used afterwards; parsing only rejects a date that is not
			// yyyy-MM-dd, returning false.
			try {
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				parsedDate = formatter.parse((String) date);
			} catch ( ParseException e) {
				LOGGER.error("Chyba p\u0159i vytv\u00e1\u0159en\u00ed (create) objedn\u00e1vky. "
						+ "Nebylo mo\u017en\u00e9 Parsovat datum. Datum: " + date 
						+ " ObjId: " + id +" . "+getUserInfoForDebug());
				return false;
			}

			// Only existence matters, so the first row read decides the result.
			String sql = "SELECT * FROM tobjednavky WHERE stravnik_id = " + user.getId() 
			+ " AND datum = ? " +
			"AND chod_id = ? AND platne = -1";

			pstm = con.prepareStatement(sql);
			pstm.setString(1, date.toString());
			pstm.setInt(2, chodId);
			pstm.execute();

			rs = pstm.getResultSet();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}

			
		} catch ( NamingException namE) {
			LOGGER.error("Chyba p\u0159i zji\u0161t\u011bn\u00ed platnosti. " + namE);
		} catch ( SQLException sqlE) {
			LOGGER.error("Chyba p\u0159i zji\u0161t\u011bn\u00ed platnosti. " + sqlE);

		} finally { // Vzdy se vykona at se stane cokoliv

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
		return false;

	}



	/**
	 * Looks up the VydejnaTxt of tvydejny by numeric id; null is returned when no row matches or
	 * on a database error.
	 */
	@Override
	public String getVydejnaName(final Object id) {
		ResultSet rs = null;
		PreparedStatement pstm = null;
		Context cntx = null;
		Connection con = null;
		try {
			Context init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			DataSource ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();

			int vydejnaId = Integer.parseInt((String) id);
			String sql = "SELECT * FROM tvydejny WHERE Vydejna_id = ?";

			pstm = con.prepareStatement(sql);
			pstm.setInt(1, vydejnaId);
			pstm.execute();

			rs = pstm.getResultSet();
			if (rs.next()) {
				return rs.getString("VydejnaTxt");
			} else {
				return null;
			}
			
		} catch ( NamingException namE) {
			LOGGER.error("Chyba p\u0159i zji\u0161t\u011bn\u00ed nazvu vydejny. " + namE);
		} catch ( SQLException sqlE) {
			LOGGER.error("Chyba p\u0159i zji\u0161t\u011bn\u00ed nazvu vydejny. " + sqlE);

		} finally { // Vzdy se vykona at se stane cokoliv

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
		return null;

	}

	/**
	 * True when the user has any valid order (Platne >= 0) on that date for a course whose
	 * SymbolTerminalu equals the given symbol; the id argument is parsed but not used by the
	 * query.
	 */
	@Override
	public boolean hasTypeOrdered(final Object date, final Object id, final Object symbolTerminalu) {
		ResultSet rs = null;
		PreparedStatement pstm = null;
		Context cntx = null;
		Connection con = null;
		try {
			Context init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			DataSource ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();

			int chodId = Integer.parseInt((String) id);
			Date parsedDate = null;
			try {
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				parsedDate = formatter.parse((String) date);
			} catch ( ParseException e) {
				LOGGER.error("Chyba p\u0159i vytv\u00e1\u0159en\u00ed (create) objedn\u00e1vky. "
						+ "Nebylo mo\u017en\u00e9 Parsovat datum. Datum: " + date 
						+ " ObjId: " + id +" . "+getUserInfoForDebug());
				return false;
			}

			String sql = "SELECT * FROM tobjednavky LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id"
			+ " WHERE stravnik_id = " + user.getId() 
			+ " AND datum = ? " +
			"AND tchody.SymbolTerminalu = ? AND platne >= 0";

			pstm = con.prepareStatement(sql);
			pstm.setString(1, date.toString());
			pstm.setString(2, symbolTerminalu.toString());
			pstm.execute();

			rs = pstm.getResultSet();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}

			
		} catch ( NamingException namE) {
			LOGGER.error("Chyba p\u0159i zji\u0161t\u011bn\u00ed platnosti. " + namE);
		} catch ( SQLException sqlE) {
			LOGGER.error("Chyba p\u0159i zji\u0161t\u011bn\u00ed platnosti. " + sqlE);

		} finally { // Vzdy se vykona at se stane cokoliv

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
		return false;
	}

	/**
	 * Opens its own connection for the four-argument version and closes it afterwards; unlike most
	 * methods here, NamingException and SQLException reach the caller.
	 */
	@Override
	public double getCenaChodu(final String datum, final int chodId, final int type) throws NamingException, SQLException {
		Context cntx = null;
		Connection con = null;
		try {
			Context init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			DataSource ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();
			return getCenaChodu(datum, chodId, type, con);
		} finally {
			if (con != null) {
				try { con.close();}catch (SQLException ignore) {}
			}
			if (cntx != null) {
				try { cntx.close();} catch (Exception ignore) {}
			}

		}
	}


	/**
	 * Orders course id, then one course of each other course type served that day at the user's
	 * outlet, calling makeOrder for each; true only if every order succeeded.
	 */
	@Override
	public boolean makeAllDayOrder(final Object date, final Object id) {
		ResultSet rs = null;
		PreparedStatement pstm = null;
		Context cntx = null;
		Connection con = null;
		try {
			Context init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");

			DataSource ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();


			// Each makeOrder call opens its own connection, separate from the one used by the
			// lookups here.
			boolean objednano = makeOrder(date, id);
			
			// Zjistim typ objednaneho chodu, ostatni typy objednam taky
			String sql = "SELECT * FROM tchody WHERE chod_id = ? ";
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, Integer.parseInt((String) id));
			pstm.execute();
			rs = pstm.getResultSet();
			// Stays -1 when the course is not found, so typChodu <> -1 then lets through every
			// type other than -1.
			int excludeTypChodu = -1;
			if (rs.next()) {
				excludeTypChodu = rs.getInt("typChodu");
			}

			try { rs.close(); } catch (SQLException ignore) {}
			try { pstm.close(); } catch (SQLException ignore) {}

			// GROUP BY typchodu yields one chod_id per remaining course type among approved meals
			// (schvaleno = 1) shown for that date and outlet; which course of a type is chosen is
			// left to the database.
			sql = "SELECT chod_id FROM jidlo LEFT JOIN tchody "
				+ "ON jidlo.cid = tchody.chod_id "
				+ "WHERE typChodu <> ? "
				+ "AND tchody.zobrazitchod=1 AND datum = ? "
				+ "AND jidlo.id_misto = ? AND jidlo.schvaleno = 1 "
				+ "GROUP BY typchodu";

			pstm = con.prepareStatement(sql);
			pstm.setInt(1, excludeTypChodu);
			pstm.setString(2, (String) date);
			pstm.setInt(3, user.getVydejna());
			pstm.execute();
			rs = pstm.getResultSet();
			while(rs.next()) {
				// makeOrder is on the left of && so it runs for every course even after an earlier
				// failure; with objednano first a single false would skip the remaining orders.
				objednano = makeOrder(date, rs.getString("chod_id")) && objednano;
			}
			
			try { rs.close(); } catch (SQLException ignore) {}
			return objednano;
		} catch ( NamingException namE) {
			LOGGER.error("Chyba p\u0159i zji\u0161t\u011bn\u00ed platnosti. " + namE);
		} catch ( SQLException sqlE) {
			LOGGER.error("Chyba p\u0159i zji\u0161t\u011bn\u00ed platnosti. " + sqlE);

		} finally { // Vzdy se vykona at se stane cokoliv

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
		return false;


	}
	/*
			Zjisti cenu chodu pro uzivatele a datum; pri type 2 je chodId ve skutecnosti ID objednavky
	 */
	@Override
	public double getCenaChodu(final String datum, final int chodId, final int type, final Connection con) 
	throws NamingException, SQLException {
		ResultSet rs = null;
		PreparedStatement pstm = null;
		try {
			// The price is chosen in SQL for one date: if the course is not subsidised (DotChod
			// not 1) it is Cena2. Otherwise Cena2 is used when one more piece would exceed
			// PocetKusuDo for courses with the same SymbolTerminalu (ks1) or tkategorie.pocetdot
			// for subsidised pieces of the category (ks), else Cena1. Example: pocetdot 1 and one
			// subsidised piece already ordered gives 1+1 > 1, so Cena2. With no orders the sums
			// are NULL, the comparisons are NULL and MySQL's IF takes the else branch, giving
			// Cena1.
			String sql = "SELECT tchody.symbolterminalu, ks1.kus as kkk, ks.kus, "
				+"IF (DotChod = 1,"
				+"IF (ks1.kus+1 > PocetKusuDo,"
				+"Cena2VcetneDPH, "
				+"if (ks.kus+1 > tkategorie.pocetdot,"
				+"Cena2VcetneDPH,"
				+"Cena1VcetneDPH)),"
				+""
				+"Cena2VcetneDPH) as CenaVcetneDPH "

				 +"FROM tcenik LEFT JOIN "
				 +"(SELECT SUM(Kusu) as kus, tcenik.kategorie_id "
				 +"FROM tobjednavky "
				 +"LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id "
				 +"LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id "
				 +"WHERE tobjednavky.Platne >= 0 AND tobjednavky.stravnik_id = " 
				 + user.getId() + " AND "
				 +"(tobjednavky.datum BETWEEN ? AND ?) "
				 +"AND((tcenik.platnostcenydo >=  ?) "
				 +	"OR(tcenik.platnostcenydo IS NULL) ) "
				 +"AND tstravnici.platnostOd <= ? "
				 +"AND((tstravnici.platnostdo >=  ?) "
				 +	"OR(tstravnici.platnostdo IS NULL)"
				 +	"OR(tstravnici.platnostdo = '0000-00-00')) "
				 +"AND tcenik.kategorie_id = tstravnici.kategorie_id "
				 +"AND tcenik.dotchod = 1 "
				 +"GROUP BY tcenik.dotChod) As ks "
				 +"on(tcenik.kategorie_id = ks.kategorie_id) "
				 
				 +"LEFT JOIN tchody as tc ON(tcenik.chod_id = tc.chod_id) "
				 +"LEFT JOIN "
				 +"(SELECT SUM(Kusu) as kus, tchody.symbolterminalu "
				 +"FROM tobjednavky "
				 +"LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id "
				 +"LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id "
				 +"LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id "
				 +"WHERE tobjednavky.stravnik_id = " + user.getId() + " AND "
				 +"(tobjednavky.datum BETWEEN ? AND ?) "
				 +"AND ((tcenik.platnostcenydo >=  ?) "
				 +	   "OR(tcenik.platnostcenydo IS NULL)) "
				 +"AND tobjednavky.Platne >= 0 "
				 +"AND tstravnici.platnostOd <= ? "
				 +"AND((tstravnici.platnostdo >=  ?) "
				 +	   "OR(tstravnici.platnostdo IS NULL)"
				 +	   "OR(tstravnici.platnostdo = '0000-00-00')) "
				 +"AND tcenik.kategorie_id = tstravnici.kategorie_id "
				 +"AND tcenik.dotchod = 1 "
				 +"AND tstravnici.Stravnik_id = tobjednavky.stravnik_id "
				 +"AND(tobjednavky.datum BETWEEN ? AND ?) "
				 +"GROUP BY tchody.symbolterminalu) As ks1 "
				 +"on(ks1.symbolterminalu = tc.symbolterminalu) "
				 
				 +"LEFT JOIN tkategorie ON tcenik.kategorie_ID = tkategorie.kategorie_id "
				 +"LEFT JOIN tchody ON tcenik.chod_id = tchody.chod_id "
				 +"LEFT JOIN tstravnici  ON(tcenik.kategorie_id=tstravnici.kategorie_id) "
				 +"WHERE tcenik.chod_id =";
				 
				 
			
		// With type 2 the id is an order id and the course is read from that order; any other type
		// binds it directly as a course id.
		if (type == 2) {
			sql +=" (SELECT chod_id FROM tobjednavky WHERE Objednavka_Id = ?)";
		} else {
			sql +=" ? ";
		}
		sql += "AND tstravnici.stravnik_id = " + user.getId() + " " 
			+ "AND(tcenik.platnostcenyod <= ?) "
			+ "AND((tcenik.platnostcenydo >= ?) OR(tcenik.platnostcenydo IS NULL)) "
			+ " "
			+ "AND tstravnici.platnostOd <= ? "
			+ "AND((tstravnici.platnostdo >=  ?) "
			+	"OR(tstravnici.platnostdo IS NULL)"
			+	"OR(tstravnici.platnostdo = '0000-00-00')) "
			+"ORDER BY kkk DESC, ks.kus DESC LIMIT 1";
		
			pstm = con.prepareStatement(sql);
			// Datum se dosazuje do 12 parametru pred ID chodu a do 4 parametru za nim
			int paramIndex = 1;
			// Twelve dates come before the course id because subquery ks uses five and subquery
			// ks1 seven; the four after it are the price and category validity tests. The same
			// date fills both ends of each BETWEEN, so counts cover that single day.
			for (int i = 0; i < 12; i++) {
				pstm.setString(paramIndex++, datum);
			}
			pstm.setInt(paramIndex++, chodId);
			for (int i = 0; i < 4; i++) {
				pstm.setString(paramIndex++, datum);
			}
			pstm.execute();

			rs = pstm.getResultSet();
			if (rs.next()) {
				return rs.getDouble("CenaVcetneDPH");
			} else {
				LOGGER.error("Nebyl nalezen \u017e\u00e1dn\u00fd z\u00e1znam pro v\u00fdpo\u010det ceny chodu."
						+ getUserInfoForDebug() );
			// When no price row matches, a fixed 100.0 is returned after logging rather than an
			// error.
			return 100.0;
			}
		} finally {
			if (pstm != null) {
				try { pstm.close(); }catch (SQLException ignore) {}
			}
			if (rs != null) {
				try { rs.close(); } catch (SQLException ignore) {}
			}

		}
	}
	
	/**
	 * Reads ZdrojObj_Id of the order on the caller's connection; an unknown order gives 0.
	 * deleteOrder uses it to find the orders that get a refund.
	 */
	@Override
	public int getTypObjednavky(final int objednavkaId, final Connection con) throws NamingException, SQLException {
		ResultSet rs = null;
		PreparedStatement pstm = null;
		try {
			String sql = "SELECT ZdrojObj_Id FROM tobjednavky WHERE Objednavka_Id = ?";
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, objednavkaId);
			pstm.execute();
			rs = pstm.getResultSet();
			if (rs.next()) {
				return rs.getInt("ZdrojObj_Id");
			} else {
				return 0;
			}
		} finally {
			if (pstm != null) {
				try { pstm.close(); }catch (SQLException ignore) {}
			}
			if (rs != null) {
				try { rs.close(); } catch (SQLException ignore) {}
			}
		}
	}

	/*
	 *  Vrati objekt limitu objednavky; type 1 hleda podle chodu, type 2 podle objednavky
	 */
	@Override
	public  OrderLimit getLimit(final String datum, final int id, final int type, final Connection con) throws NamingException, SQLException {
		String sql  = null;
		ResultSet rs = null;
		PreparedStatement pstm = null;
		try {
			// Type 1 reads the template by course id given in variant; type 2 reaches it through
			// the order's chod_id and Vydejna_Id. Among the category-specific or general rows
			// valid for the date, the highest Priority wins.
			switch (type) {
				case 1:
					sql = "SELECT TIME(objednatdo) AS limitObjednat, TIME(zrusitdo) AS limitZrusit," +
					" daysObjednat, daysZrusit, absoluteLimitObjednat, absoluteLimitZrusit" +
					" FROM rtr_sablony WHERE " +
					"rtr_sablony.variant = ? AND id_misto = ? " +
					"AND (id_kategorie = 0 or id_kategorie is null or id_kategorie = ?) " +
					"AND platiOd < ? AND platiDo >= ? ORDER BY Priority DESC LIMIT 1";
					break;
				case 2:
					sql = "SELECT TIME(objednatdo) AS limitObjednat, TIME(zrusitdo) AS limitZrusit," +
					" daysObjednat, daysZrusit, absoluteLimitObjednat, absoluteLimitZrusit FROM " +
					"tobjednavky " + "LEFT JOIN rtr_sablony " +
					"ON tobjednavky.chod_id = rtr_sablony.variant " +
					"AND tobjednavky.Vydejna_Id = rtr_sablony.id_misto " +
					"AND platiOd < tobjednavky.datum " +
					"AND platiDo >= tobjednavky.datum "
					+ "WHERE objednavka_id = ? AND Vydejna_Id = ? AND "
					+"(rtr_sablony.id_kategorie = 0 or rtr_sablony.id_kategorie is null or rtr_sablony.id_kategorie = ?) "
					+ "ORDER BY Priority DESC LIMIT 1";
					break;
				default:
					break;
				}

			// The first three parameters line up in both queries: id, the user's getVydejna and
			// getKategorie.
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, id);
			pstm.setInt(2, user.getVydejna());
			pstm.setInt(3, user.getKategorie());

			// Only the type 1 query has the two date placeholders; type 2 takes the date from the
			// order row.
			if (type == 1) {
				pstm.setString(4, datum);
				pstm.setString(5, datum);
			}

			pstm.execute();
			rs = pstm.getResultSet();
			if (rs.next()) {
				// For type 2 the LEFT JOIN still returns the order when no template matches; the
				// limit columns are then NULL, which getInt reads as 0, getBoolean as false and
				// getTime as null.
				return new OrderLimit(
							 rs.getInt("daysObjednat"),
							 rs.getInt("daysZrusit"),
							 rs.getTime("limitObjednat"),
							 rs.getTime("limitZrusit"),
							 rs.getBoolean("absoluteLimitObjednat"),
							 rs.getBoolean("absoluteLimitZrusit"));
			} else {

				LOGGER.fatal("Nebyl nalezen \u017e\u00e1dn\u00fd z\u00e1znam pro zji\u0161t\u011bn\u00ed limit\u016f objedn\u00e1vek. " 
						+ "chodId: " + id +  ", datum: " + datum
						+ getUserInfoForDebug() + "\n" + sql);
				// Callers treat null as failure and return false.
				return null;
			}

		} finally {
			if (pstm != null) {
				try { pstm.close(); }catch (SQLException ignore) {}
			}
			if (rs != null) {
				try { rs.close(); } catch (SQLException ignore) {}
			}
		}
	}

	@Override
	public User getUser() {
		return user;
	}

	/**
	 * Must be called before any other method; all queries and credit updates go through this
	 * object.
	 */
	@Override
	public void setUser(final User user) {
		this.user = user;
	}

	/**
	 * Vraci vybrane informace o uzivateli v jednom stringu. Pouziti vyhradne jen pro debugovaci ucely.
	 */
	private final String getUserInfoForDebug() {
		return " strID:" + getUser().getId()
				+" | Stravnik:" + getUser().getLastName() + " " +  getUser().getFirstName() 
				+ " Kredit:" + getUser().getZustatekKreditu() 
				+ " Vydejna:" + getUser().getVydejnaName()
				+" " + getUser().getTimeStamp();
		
	}

	/**
	 * Creates a new ServiceController on each call and returns its outcome.
	 */
	@Override
	public String service_prepocetDotaciAction() {
		return new ServiceController().prepocetDotaciAction();
	}

	/**
	 * Saves the user's mobile number and e-mail when their login is not used by another user id in
	 * tstravnicistat; the login itself is not written. Returns null on every path, and errors go
	 * to System.out.
	 */
	@Override
	public String userSaveSettingAction() {
		PreparedStatement pstm = null;
		Context cntx = null;
		Connection con = null;
		ResultSet rs = null;
		try {
			Context init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			DataSource ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();
			// Nejdrive kontrola, zda login nepouziva jiny uzivatel.
			String sql = "select * from tstravnicistat " +
			"WHERE StravnikLoginName = ? and Stravnik_Id <> ?";
			pstm = con.prepareStatement(sql);
			pstm.setString(1, user.getLogin());
			pstm.setInt(2, user.getId());
			pstm.execute();
			pstm.clearParameters();
			rs = pstm.getResultSet();
			
			// Another user with the same login name stops the save before anything is written.
			if (rs.next()) {
				return null;
			}
			
			
			// The e-mail column name contains a hyphen, which is why it is quoted with backticks.
			sql = "update tstravnici SET  StravnikGSM = ?, `StravnikE-Mail` = ? WHERE Stravnik_Id=?";

			pstm = con.prepareStatement(sql);
			pstm.setString(1, user.getMobil());
			pstm.setString(2, user.getEmail());
			pstm.setInt(3, user.getId());

			pstm.execute();


		} catch ( NamingException namE) {
			System.out.println("Chyba p\u0159i ukladani informaci o uzivateli . "+namE);
		} catch ( SQLException sqlE) {
			System.out.println("Chyba p\u0159i ukladani informaci o uzivateli . "+sqlE);

		} finally { // Vzdy se vykona at se stane cokoliv
			if (rs != null) {
				try { rs.close(); }catch(SQLException ignore) {}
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
		return null;
	}

	/**
	 * Adds the result text as a message for the component id passwordSetting:errorMessage and
	 * returns the same text as the outcome.
	 */
	@Override
	public String passwordSaveSettingAction() {
		String result = passwordSaveSetting();
		FacesContext.getCurrentInstance().addMessage("passwordSetting:errorMessage", new FacesMessage(result));
		return (result);
	}

	/**
	 * Changes the password only when the stored StravnikPassword equals getPasswordcurrent, writes
	 * getPassword and sets zmenenyUdaje = 1. Returns a user-facing message String on every path,
	 * including database errors.
	 */
	@Override
	public String passwordSaveSetting() {
		PreparedStatement pstm = null;
		Context cntx = null;
		Connection con = null;
		ResultSet rs = null;
		try {
			Context init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			DataSource ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();

			// Nejdrive kontrola, zda se shoduje stare heslo.
			String sql = "select * from tstravnicistat " +
			"WHERE Stravnik_Id = ?";
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, user.getId());
			pstm.execute();
			pstm.clearParameters();
			rs = pstm.getResultSet();

			if (rs.next()) {
				// A plain String equality compares the stored value with the value supplied as the
				// current password.
				if (!rs.getString("StravnikPassword").equals(user.getPasswordcurrent())) {
					return "Zmena hesla se nezdarila - nezadano spravne stavajici heslo";
				}
			} else {
				return "Zmena hesla se nezdarila";
			}


			sql = "update tstravnicistat SET zmenenyUdaje = 1,  StravnikPassword = ? WHERE Stravnik_Id=?";

			pstm = con.prepareStatement(sql);
			pstm.setString(1, user.getPassword());
			pstm.setInt(2, user.getId());
			pstm.execute();
			pstm.clearParameters();
			return "Zmena hesla byla uspesne provedena";

		} catch ( NamingException namE) {
			System.out.println("Chyba p\u0159i ukladani informaci o uzivateli . "+namE);
			return "Zmena hesla se nezdarila";
		} catch ( SQLException sqlE) {
			System.out.println("Chyba p\u0159i ukladani informaci o uzivateli . "+sqlE);
			return "Zmena hesla se nezdarila";
		} finally { // Vzdy se vykona at se stane cokoliv
			if (rs != null) {
				try { rs.close(); }catch(SQLException ignore) {}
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
	}
	

	/**
	 * Returns the date of the user's latest order from one of two sources chosen by the settings,
	 * or null when neither flag is set or no row exists.
	 */
	@Override
	public Date getLastOrderDate() {
		try {
			// Online mode reads tobjednavky and counts only rows with pieces and Platne >= 0.
			if (globalSetting.isShowLastOrderOnline()) {
				// Hledaji se jen platne objednavky (platne >= 0)
				return getJdbcTemplate().queryForObject("select datum from tobjednavky where stravnik_id = ? and kusu >0 and platne >= 0 order by"
						+ " datum desc limit 1;", Date.class, new Object[] { user.getId()});
			} else if (globalSetting.isShowLastOrderOffline()) {
				// Offline mode takes the greatest of five date columns of pavpoctyobj for the
				// user; each MAX is replaced by a fixed date literal when NULL, so GREATEST never
				// sees NULL.
				return getJdbcTemplate().queryForObject("select GREATEST(IFNULL(MAX(dto),'2010-01-01'), IFNULL(MAX(dts),'2010-01-01'),"
						+ " IFNULL(MAX(dtv),'2010-01-01'), IFNULL(MAX(dtds),'2010-01-01'), IFNULL(MAX(dtsv),'2010-01-01')) lastOrder from pavpoctyobj "
						+ "where oscis = ? group by dto, dts, dtv, dtds, dtsv order by lastOrder DESC limit 1;", Date.class, new Object[] { user.getId() });
			}
		} catch (EmptyResultDataAccessException ex) {
			// No data for actual SQL conditions.
			return null;
		}
		return null;
	}


	/**
	 * Today plus getInitialDateIncrement days, as yyyy-MM-dd; without weekends a result on a
	 * weekend is moved on to the following Monday.
	 */
	@Override
	public String getInitialDateIncrement() {
		SimpleDateFormat formatter= new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		if (globalSetting.isWeekends()) {
			c.add(Calendar.DAY_OF_MONTH, globalSetting.getInitialDateIncrement());
		} else {
			c.add(Calendar.DAY_OF_MONTH, globalSetting.getInitialDateIncrement());
			// Saturday adds 2 and Sunday 1. Example: increment 1 on a Friday lands on Saturday,
			// plus 2 gives Monday.
			switch (c.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SATURDAY: c.add(Calendar.DAY_OF_MONTH,2); break;
			case Calendar.SUNDAY: c.add(Calendar.DAY_OF_MONTH,1); break;
			default: break;
			}

		}
		return formatter.format(c.getTime());
	}





}
