/*
 * Rewrites, for one diner and one day, how many portions of each valid order are charged at the
 * subsidised price (KusuC1) and how many at the full price (KusuC2). It reads every order with
 * Platne at or above zero, together with its course's terminal symbol, its current price row and
 * the category's daily allowance. It then decides each portion in Objednavka_Id order through
 * SelectDao.isSubsidised, counting subsidised-course portions per day and per symbol, and writes
 * both counts back order by order. It uses its own JNDI connection and reports failure as a false
 * result and a log line, not as an exception.
 */
package cz.tortalin.zw.icant.functions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import galrirex.database.SelectDao;

/**
 * Rozdeleni objednanych kusu na dotovane (KusuC1, Cena1VcetneDPH) a plne (KusuC2, Cena2VcetneDPH).
 */
public class Donation {

	private static final Log LOGGER = LogFactory.getLog(Donation.class);

	/**
	 * Rozdeli Kusu platnych objednavek stravnika na den na KusuC1 a KusuC2 podle pravidla, kterym
	 * getCenaChodu ocenuje porci: porce chodu s DotChod je dotovana, dokud dotovanych porci dne
	 * nepresahne tkategorie.pocetdot a porci tehoz symbolu terminalu tcenik.PocetKusuDo. Porce se
	 * pocitaji v poradi objednavek.
	 *
	 * @param stravnikId stravnik
	 * @param date den yyyy-MM-dd
	 * @return true pri uspechu
	 */
	public boolean rewritePrices(final int stravnikId, final String date) {
		PreparedStatement pstm = null;
		ResultSet rs = null;
		Context cntx = null;
		Connection con = null;
		try {
			Context init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			DataSource ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();

			// The LEFT JOINs keep an order that has no course or no current price row; for such an
			// order getBoolean reads DotChod as false and getInt reads PocetKusuDo as 0. Several
			// price rows can match one order, and the ORDER BY puts the newest PlatnostCenyOd
			// first within each order, which the skip below relies on.
			String sql = "SELECT TObj.Objednavka_Id, TObj.Kusu, TCen.DotChod, TCen.PocetKusuDo, TCh.SymbolTerminalu, TK.pocetdot"
					+ " FROM tobjednavky AS TObj"
					+ " JOIN tstravnici AS TS ON TS.Stravnik_Id = TObj.Stravnik_Id"
					+ " JOIN tkategorie AS TK ON TK.Kategorie_Id = TS.Kategorie_Id"
					+ " LEFT JOIN tchody AS TCh ON TCh.Chod_Id = TObj.Chod_Id"
					+ " LEFT JOIN tcenik AS TCen ON TCen.Chod_Id = TObj.Chod_Id AND TCen.Kategorie_Id = TS.Kategorie_Id"
					+ " AND TCen.PlatnostCenyOd <= TObj.Datum AND (TCen.PlatnostCenyDo >= TObj.Datum OR TCen.PlatnostCenyDo IS NULL)"
					+ " WHERE TObj.Stravnik_Id = ? AND TObj.Datum = ? AND TObj.Platne >= 0"
					+ " ORDER BY TObj.Objednavka_Id, TCen.PlatnostCenyOd DESC";
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, stravnikId);
			pstm.setString(2, date);
			rs = pstm.executeQuery();

			// Objednavka_Id -> {KusuC1, KusuC2}
			Map<Integer, int[]> split = new HashMap<Integer, int[]>();
			// Subsidised-course portions counted so far per terminal symbol, with kusDen counting
			// them over the whole day; a null symbol is still a valid HashMap key.
			Map<String, Integer> kusSymbol = new HashMap<String, Integer>();
			int kusDen = 0;
			while (rs.next()) {
				int objednavkaId = rs.getInt("Objednavka_Id");
				if (split.containsKey(objednavkaId)) {
					continue; // starsi cenik tehoz chodu
				}
				boolean dotChod = rs.getBoolean("DotChod");
				String symbol = rs.getString("SymbolTerminalu");
				int symbolKusu = kusSymbol.containsKey(symbol) ? kusSymbol.get(symbol) : 0;
				int[] kusu = new int[2];
				// Example from RulesTest, with pocetdot 2 and PocetKusuDo 1: course 10 (symbol 1)
				// has two portions, then course 20 (symbol 2) has one. Portion one of course 10
				// sees counters 0 and 0 and is subsidised. Portion two sees 1 and 1 and is full.
				// Course 20 sees kusDen 2 and is full. The result is 1/1 and 0/1.
				for (int i = 0; i < rs.getInt("Kusu"); i++) {
					if (SelectDao.isSubsidised(dotChod, kusDen, rs.getInt("pocetdot"), symbolKusu, rs.getInt("PocetKusuDo"))) {
						kusu[0]++;
					} else {
						kusu[1]++;
					}
					// The counters grow for every portion of a DotChod course, full-priced ones
					// too, so a full portion still uses up the allowance.
					if (dotChod) {
						kusDen++;
						symbolKusu++;
					}
				}
				kusSymbol.put(symbol, symbolKusu);
				split.put(objednavkaId, kusu);
			}
			// Closed before pstm is reassigned, because the finally block only sees the update
			// statement.
			rs.close();
			pstm.close();

			// Only the orders read above are updated, so cancelled orders and other days keep
			// their counts.
			pstm = con.prepareStatement("UPDATE tobjednavky SET KusuC1 = ?, KusuC2 = ? WHERE Objednavka_Id = ?");
			for (Map.Entry<Integer, int[]> e : split.entrySet()) {
				pstm.setInt(1, e.getValue()[0]);
				pstm.setInt(2, e.getValue()[1]);
				pstm.setInt(3, e.getKey());
				pstm.execute();
			}
			// Reached only after every update has run; an exception midway returns false, and
			// updates already executed are not undone here.
			return true;
		} catch ( NamingException namE) {
			LOGGER.error("Chyba pri prepoctu dotaci. strID: " + stravnikId + " den: " + date + " " + namE);
		} catch ( SQLException sqlE) {
			LOGGER.error("Chyba pri prepoctu dotaci. strID: " + stravnikId + " den: " + date + " " + sqlE);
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
		return false;
	}
}
