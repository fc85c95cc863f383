/*
 * Appends one row per diner action to tstatistiky, with the type code given by the caller and the
 * time taken from the database. Each call opens and closes its own connection. A lookup or SQL
 * error is only logged, so the calling action goes on. UserControllerImplTest reads these codes
 * back in insertion order.
 */
package cz.tortalin.zw.icant.functions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Statistika ukonu stravniku v tabulce tstatistiky.
 */
public class StatisticsFunction {

	private static final Log LOGGER = LogFactory.getLog(StatisticsFunction.class);

	/**
	 * Zapise jeden ukon s datem a casem.
	 * @param type 1 objednani, 2 zruseni, 3 plus jedna, 4 minus jedna, 5 burza
	 */
	public static void insertStatistics(final int type) {
		PreparedStatement pstm = null;
		Context cntx = null;
		Connection con = null;
		try {
			Context init_con = new InitialContext();
			cntx = (Context) init_con.lookup("java:comp/env");
			DataSource ds = (DataSource) cntx.lookup("jdbc/CustomersDB");
			con = ds.getConnection();
			// NOW() takes the database server's clock, not the JVM's.
			pstm = con.prepareStatement("INSERT INTO tstatistiky (Typ, DatumCas) VALUES (?, NOW())");
			pstm.setInt(1, type);
			pstm.execute();
		} catch ( NamingException namE) {
			LOGGER.error("Chyba pri zapisu statistiky. " + namE);
		} catch ( SQLException sqlE) {
			LOGGER.error("Chyba pri zapisu statistiky. " + sqlE);
		} finally {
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
}
