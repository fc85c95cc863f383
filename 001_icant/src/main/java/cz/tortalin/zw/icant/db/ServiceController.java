/*
 * Recomputes the subsidised and full-price split of every diner's orders from today on, one diner
 * and day at a time, and returns null like a JSF action that stays on its page. It finds the
 * distinct diner and date pairs through the jdbc/CustomersDB data source looked up in JNDI and
 * hands each pair to Donation.rewritePrices. That method opens its own connection, so this query's
 * result set stays open for the whole run of rewrites.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.functions.Donation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servisni akce webu.
 */
public class ServiceController {

	private static final Log LOGGER = LogFactory.getLog(ServiceController.class);

	/**
	 * Prepocita dotace (KusuC1, KusuC2) kazdemu stravnikovi na kazdy den, na ktery ma objednavky
	 * od dneska dal.
	 * @return null, stranka zustava
	 */
	public String prepocetDotaciAction() {
		PreparedStatement pstm = null;
		ResultSet rs = null;
		Context cntx = null;
		Connection con = null;
		try {
			Context init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			DataSource ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();
			// DISTINCT makes each diner and day a single rewrite, however many orders that day
			// holds; CURDATE() leaves past days as they are.
			pstm = con.prepareStatement("SELECT DISTINCT Stravnik_Id, Datum FROM tobjednavky WHERE Datum >= CURDATE()");
			rs = pstm.executeQuery();
			Donation don = new Donation();
			int count = 0;
			while (rs.next()) {
				// A failed pair is only logged, and the loop goes on with the next one.
				if (!don.rewritePrices(rs.getInt("Stravnik_Id"), rs.getString("Datum"))) {
					LOGGER.error("Nepovedlo se prepocitat dotace strID: " + rs.getInt("Stravnik_Id") + " den: " + rs.getString("Datum"));
				}
				// The count includes pairs whose rewrite failed.
				count++;
			}
			LOGGER.info("Prepocteny dotace, pocet stravniku a dnu: " + count);
		} catch ( NamingException namE) {
			LOGGER.error("Chyba pri prepoctu dotaci. " + namE);
		} catch ( SQLException sqlE) {
			LOGGER.error("Chyba pri prepoctu dotaci. " + sqlE);
		} finally {
			// Each close is guarded on its own, so one failing close does not skip the closes
			// after it.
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
}
