/*
 * Builds the terminal objects for one running instance from the rows of the rtr_terminals table.
 * The constructor stores the database manager, the instance number that selects rows, and the
 * resetAfter and volume values that are handed unchanged to every terminal except the fake one.
 * getTerminalAdresses runs one query, maps each row's Type code to a terminal class, and returns
 * them in row order. It clears the stored database manager when it finishes, so it must be called
 * only once per Router.
 */
package galrirex.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import galrirex.terminals.TerminalClassical;
import galrirex.terminals.TerminalClassicalAlternativeMask;
import galrirex.terminals.TerminalClassicalBonap;
import galrirex.terminals.TerminalClassicalMeals;
import galrirex.terminals.TerminalClassicalServery;
import galrirex.terminals.TerminalClassicalSpecial;
import galrirex.terminals.TerminalCommonInterface;
import galrirex.terminals.TerminalDochazkaMarkTime;
import galrirex.terminals.TerminalFake;
import galrirex.terminals.TerminalInformacni;
import galrirex.terminals.TerminalInformacniNoLimit;
import galrirex.terminals.TerminalInformacniNoLimitPrivate;
import galrirex.terminals.TerminalInformacniPrivate;
import galrirex.terminals.TerminalMinutka;
import galrirex.terminals.TerminalMinutkaPrivate;
import galrirex.terminals.TerminalObjednavka;
import galrirex.terminals.TerminalObjednavkaMoreMesses;
import galrirex.terminals.TerminalObjednavkaPrinter;
import galrirex.terminals.TerminalOrbisPristupAreal;
import galrirex.terminals.TerminalOrbisPristupKlub;
import galrirex.terminals.TerminalOrbisPristupOrganizatori;
import galrirex.terminals.TerminalOrbisStrip2Chip;
import galrirex.terminals.TerminalPevi;
import galrirex.terminals.TerminalVydej;
import galrirex.terminals.TerminalVydejPrint;
import galrirex.terminals.TerminalVydejPrivate;

/**
 * Holds no terminal list of its own; every terminal is built fresh from the table when
 * getTerminalAdresses runs.
 */
public class Router {
	
	static Logger logger = Logger.getLogger(Router.class);
	
	/**
	 * Supplies the Statement for the query; it is set to null at the end of getTerminalAdresses,
	 * so a second call on the same Router throws NullPointerException at getStatement.
	 */
	private DBManager dbmanager;
	/**
	 * Only rows whose instanceNumber column equals this value are loaded; being an int, it is
	 * spliced straight into the query text.
	 */
	private int instanceNumber;
	/**
	 * Not read by Router itself; passed as is to every terminal constructor except TerminalFake.
	 */
	private int resetAfter;
	private String volume;
	

	/**
	 * Stores its arguments without checks, so a null vol reaches the terminals unchanged.
	 */
	public Router(DBManager db, int instanceNumber, int ra, String vol) {
		dbmanager = db;	
		this.instanceNumber = instanceNumber;
		resetAfter = ra;
		volume = vol;
	}
	
	/**
	 * Metoda vraci seznam terminalu, inicalizovanych z databaze
	 * @return Seznam terminalu
	 */
	public List<TerminalCommonInterface> getTerminalAdresses() {
		// Filled in result-set order and returned even when the query fails, so callers get a
		// possibly partial or empty list, never null.
		List<TerminalCommonInterface> adresses = new ArrayList<TerminalCommonInterface>();
						
		// Closed in the finally block, so each call uses up its own statement.
		Statement stm = dbmanager.getStatement();
		ResultSet rs = null;		
		
		try {
			// The ORDER BY makes the list follow ascending address.
			rs = stm.executeQuery("SELECT * FROM rtr_terminals WHERE instanceNumber = " + instanceNumber + " ORDER BY Adress");
			
			// Puts the cursor before the first row so that the first next() in the loop lands on
			// row one.
			rs.beforeFirst();
			
			while (rs.next()) {
				// Default for the Classical family (types 2 and 21 to 25), for each row that has no
				// configuration of its own.
				String configuration = "S,Sd,O,So,V";
				// Logged before the switch, so rows with unknown types still show up here even
				// though they add no terminal; JDBC column labels are case-insensitive, so
				// "adress" and "Adress" name the same column.
				logger.info("Pridavam terminal s adresou: " + rs.getString("adress") + " - typ " + rs.getInt("Type"));
				// Picks the class from the Type code; for example a row with Type 22 and a null
				// configuration yields a TerminalClassicalAlternativeMask built with
				// "S,Sd,O,So,V".
				switch (rs.getInt("Type")) {
				case 0:
					adresses.add(new TerminalFake());
					break;
				case 1:
					adresses.add(new TerminalVydej(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));
					break;
				// Type 13 builds the same class as type 1; the Type value is passed in, so the
				// object receives 13 rather than 1.
				case 13:
					adresses.add(new TerminalVydej(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));
					break;
				case 2:
					// Only null is checked, so an empty string in the column still replaces the
					// default.
					if (rs.getString("configuration") != null) {
						configuration = rs.getString("configuration");
					}
					// The Classical family also receives the Mode column, which the plain
					// terminals above and below do not.
					adresses.add(new TerminalClassical(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume, configuration));
					break;
				case 21:
					if (rs.getString("configuration") != null) {
						configuration = rs.getString("configuration");
					}
					adresses.add(new TerminalClassicalServery(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume, configuration));
					break;
				case 22:
					if (rs.getString("configuration") != null) {
						configuration = rs.getString("configuration");
					}
					adresses.add(new TerminalClassicalAlternativeMask(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume, configuration));
					break;
				case 23:
					if (rs.getString("configuration") != null) {
						configuration = rs.getString("configuration");
					}
					adresses.add(new TerminalClassicalMeals(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume, configuration));
					break;
				case 24:
					if (rs.getString("configuration") != null) {
						configuration = rs.getString("configuration");
					}
					adresses.add(new TerminalClassicalBonap(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume, configuration));
					break;
				case 25:
					if (rs.getString("configuration") != null) {
						configuration = rs.getString("configuration");
					}
					adresses.add(new TerminalClassicalSpecial(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume, configuration));
					break;
				case 3:
					adresses.add(new TerminalInformacni(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));
					break;
				case 4:
					// A null configuration leaves the order type true; any other value is read
					// back from the same column with getBoolean.
					boolean orderType = true;
					if (rs.getString("configuration") != null) {
						orderType = rs.getBoolean("configuration");						
					}
					adresses.add(new TerminalMinutka(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume, orderType));
					break;
				case 5:
					adresses.add(new TerminalObjednavka(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));					
					break;
				case 6:
					adresses.add(new TerminalObjednavkaMoreMesses(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));					
					break;
				case 7:
					adresses.add(new TerminalObjednavkaPrinter(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));					
					break;
				case 31:
					adresses.add(new TerminalInformacniNoLimit(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));
					break;
				case 32:
					adresses.add(new TerminalInformacniPrivate(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));
					break;
				case 12:
					adresses.add(new TerminalVydejPrivate(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));										
					break;
				case 41:
					// Same rule as type 4: true unless the configuration column is non-null, then
					// read as a boolean.
					boolean orderTypePrivate = true;
					if (rs.getString("configuration") != null) {
						orderTypePrivate = rs.getBoolean("configuration");						
					}
					adresses.add(new TerminalMinutkaPrivate(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume, orderTypePrivate));
					break;
				case 11:
					adresses.add(new TerminalVydejPrint(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));										
					break;
				case 311:
					adresses.add(new TerminalInformacniNoLimitPrivate(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));
					break;
				case 100:
					adresses.add(new TerminalDochazkaMarkTime(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("ID"), resetAfter, volume));
					break;
				// Type 1024 and the 1050 to 1053 codes take Mode like the Classical family but
				// have no configuration.
				case 1024:
					adresses.add(new TerminalPevi(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume));
					break;
				case 1051:
					adresses.add(new TerminalOrbisPristupOrganizatori(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume));
					break;
				case 1050:
					adresses.add(new TerminalOrbisPristupAreal(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume));
					break;
				case 1052:
					adresses.add(new TerminalOrbisPristupKlub(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume));
					break;
				case 1053:
					adresses.add(new TerminalOrbisStrip2Chip(rs.getInt("adress"), rs.getInt("Type"), rs.getBoolean("hasGraphicalDisplay"), rs.getInt("place_id"), rs.getInt("Mode"), rs.getInt("ID"), resetAfter, volume));
					break;
				// Unknown Type codes are skipped silently, apart from the info line already logged
				// for the row.
				default:
					break;
				}		
			}
			// Reached only when every row was read without an SQLException.
			rs.close();
		} catch (SQLException ex) {
			// The exception is logged and swallowed; terminals added before the failing row stay
			// in the returned list.
			logger.error("Neznama chyba pri vyhledavani prikazu v databazi.", ex);
		} finally {
			rs = null;
			// Clearing the manager here is what limits each Router to a single successful call of
			// this method.
			dbmanager = null;
			// A failure while closing is ignored, so it never replaces the list that is about to
			// be returned.
			try {
				stm.close();
			} catch (SQLException e) {
			}
			stm = null;
		}
		// Empty when the instance has no rows, when every row has an unknown type, or when the
		// query fails before the first row.
		return adresses;
	}
	
}
