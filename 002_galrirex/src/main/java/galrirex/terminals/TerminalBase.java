package galrirex.terminals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

import galrirex.database.SelectDao;
import galrirex.termutils.Display;
import galrirex.user.User;
import galrirex.util.StringConvertor;

/**
 * What every terminal shares: the settings Router passes, the reading of a frame (a chip read
 * finds the user, a button press acts for the user of the last chip read), the user's credit, and
 * the issue and information actions that several terminal types perform.
 */
public abstract class TerminalBase extends TerminalCommonModel {

    protected static final Logger LOGGER = Logger.getLogger(TerminalBase.class);

    /**
     * The user's order for today at this place, one with portions left first.
     */
    private static final String TODAYS_ORDER = "SELECT o.Objednavka_Id, o.Kusu, o.VydanoKusu, ch.ChodTxt,"
            + " ch.CisloChodu, ch.SymbolTerminalu FROM tobjednavky o JOIN tchody ch ON ch.Chod_Id = o.Chod_Id"
            + " WHERE o.Stravnik_Id = ? AND o.Vydejna_Id = ? AND o.Datum = CURDATE() AND o.Platne >= 0"
            + " ORDER BY o.Kusu > o.VydanoKusu DESC LIMIT 1";

    protected int mode;
    protected String configuration;
    protected ApplicationContext ctx;
    private SelectDao selectDao;
    private String tempDisplayText;

    protected TerminalBase() {
        // Each terminal gets its own Display.
        setDisplay(new Display());
    }

    /**
     * Stores what Router passes to a terminal's constructor.
     */
    protected void setTerminal(int adress, int type, boolean hasGraphicalDisplay, int placeID, int mode,
            int terminalId, int resetAfter, String volume, String configuration) {
        this.adress = adress;
        this.type = type;
        this.hasTerminalGraphicalDisplay = hasGraphicalDisplay;
        this.placeID = placeID;
        this.mode = mode;
        this.terminal_id = terminalId;
        this.configuration = configuration;
        setResetAfter(resetAfter);
        setVolume(volume);
    }

    @Override
    public void setApplicationContext(ApplicationContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void init() {
        // setApplicationContext must be called first, or ctx is null here.
        selectDao = (SelectDao) ctx.getBean("selectDao");
    }

    @Override
    public String getTerminalName() {
        // Every occurrence of "Terminal" in the class name is removed, not only a prefix or
        // suffix.
        return getClass().getSimpleName().replace("Terminal", "");
    }

    @Override
    public boolean isPrinteable() {
        return false;
    }

    protected SelectDao getSelectDao() {
        return selectDao;
    }

    public String getTempDisplayText() {
        return tempDisplayText;
    }

    protected void setTempDisplayText(String text) {
        tempDisplayText = text;
    }

    @Override
    public int doAction(byte[] frame) {
        // frame[1] is the whole frame length including the CRC. It is a signed byte, so lengths
        // over 127 read negative and give -1.
        int length = frame[1];
        // An 11-byte frame carries no data (bytes 9 to 8). It gets -4, distinct from the -1 of
        // shorter frames.
        if (length == 11) {
            return -4;
        }
        if (length < 12) {
            return -1;
        }
        // The segment and beep are reset on every frame so that the last issue's values do not
        // carry over.
        setSegment((byte) 0);
        setMealBeep('F');
        // The data runs from byte 9 up to the two CRC bytes, so length 15 gives four bytes. A
        // length byte larger than the array makes copyOfRange throw.
        byte[] data = Arrays.copyOfRange(frame, 9, length - 2);
        if (isSignalFromReader()) {
            // The chip code is the hex text of the data bytes, matched against column Cip.
            setChipCode(StringConvertor.hexToString(data));
            // Every chip read replaces the user, including with null for an unknown chip.
            setUser(findUser("Cip", getChipCode()));
            if (getUser() == null) {
                LOGGER.info(getTerminalID() + " Neznamy cip " + getChipCode());
                return unknownChipAction();
            }
            return chipAction();
        }
        if (isSignalFromDisplay()) {
            // A button press acts for the user of the last chip read. That user is null before any
            // read and after endAction.
            return buttonAction(data);
        }
        return -1;
    }

    /**
     * What the terminal does for the user whose chip was read.
     */
    protected abstract int chipAction();

    /**
     * What the terminal does for a chip of no user valid today; by default nothing.
     */
    protected int unknownChipAction() {
        return 0;
    }

    /**
     * What the terminal does on a button press; by default nothing.
     */
    protected int buttonAction(byte[] data) {
        return 0;
    }

    /**
     * The action is over: MainPort logs the terminal out and the user is forgotten.
     */
    protected void endAction() {
        getDisplay().setLogout(true);
        setUser(null);
    }

    /**
     * The diner valid today whose tstravnici column holds the value, or null.
     */
    protected User findUser(String column, String value) {
        Statement stm = dbmanager.getStatement();
        // Only the value is bound. column is put into the SQL text as it stands, so it must be a
        // tstravnici column name.
        try (PreparedStatement pstm = stm.getConnection().prepareStatement(
                User.SELECT + " WHERE tstravnici." + column + " = ?" + User.VALID_TODAY)) {
            pstm.setString(1, value);
            ResultSet rs = pstm.executeQuery();
            // Only the first matching row is used.
            return rs.next() ? new User(rs) : null;
        } catch (SQLException e) {
            LOGGER.error(getTerminalID() + " Chyba pri hledani stravnika", e);
            return null;
        } finally {
            // The prepared statement is closed by the try first, then the DBManager statement
            // here.
            close(stm);
        }
    }

    /**
     * The diner's balance: the last closing, plus payments to the account, less the valid orders
     * at their prices.
     */
    public double getCredit(int stravnikId) {
        // With donation, portions are split by tier: KusuC1 1 at 50 plus KusuC2 1 at 80 gives 130.
        // Without it, every portion costs Cena1.
        String price = gs.isUseDonation() ? "o.KusuC1 * c.Cena1VcetneDPH + o.KusuC2 * c.Cena2VcetneDPH"
                : "o.Kusu * c.Cena1VcetneDPH";
        Statement stm = dbmanager.getStatement();
        // The balance takes the latest closing not after today, payments only of kinds with
        // DruhPlatbyKonto > 0, and orders within the diner's validity. A PlatnostDo of
        // '0000-00-00' counts as open-ended, and each order uses the price valid on its own date.
        try (PreparedStatement pstm = stm.getConnection().prepareStatement("SELECT"
                + " IFNULL((SELECT ZustatekKontaUz FROM tuzaverka WHERE Stravnik_Id = ? AND DatumUzaverky <= CURDATE()"
                + "  ORDER BY DatumUzaverky DESC LIMIT 1), 0)"
                + " + IFNULL((SELECT SUM(p.Castka) FROM tplatby p JOIN tdruhplatby d ON d.DruhPlatby_Id = p.DruhPlatby_Id"
                + "  WHERE p.Stravnik_Id = ? AND d.DruhPlatbyKonto > 0), 0)"
                + " - IFNULL((SELECT SUM(" + price + ") FROM tobjednavky o"
                + "  JOIN tstravnici s ON s.Stravnik_Id = o.Stravnik_Id"
                + "  JOIN tcenik c ON c.Kategorie_Id = s.Kategorie_Id AND c.Chod_Id = o.Chod_Id"
                + "   AND c.PlatnostCenyOd <= o.Datum AND (c.PlatnostCenyDo IS NULL OR c.PlatnostCenyDo >= o.Datum)"
                + "  WHERE o.Stravnik_Id = ? AND o.Platne >= 0 AND o.ZdrojObj_Id <> 8 AND o.Datum >= s.PlatnostOd"
                + "   AND (s.PlatnostDo IS NULL OR s.PlatnostDo = '0000-00-00' OR o.Datum <= s.PlatnostDo)), 0) AS kredit")) {
            // All three placeholders are the diner's id.
            for (int i = 1; i <= 3; i++) {
                pstm.setInt(i, stravnikId);
            }
            ResultSet rs = pstm.executeQuery();
            // The scalar select always returns exactly one row.
            rs.next();
            return rs.getDouble("kredit");
        } catch (SQLException e) {
            LOGGER.error(getTerminalID() + " Chyba pri zjistovani kreditu", e);
            // A database error shows 0 credit.
            return 0.0;
        } finally {
            close(stm);
        }
    }

    /**
     * Issues a portion of the user's order for today at this place: 1 issued, 0 no order or all
     * issued.
     */
    protected int issueMeal() {
        getDisplay().nullDisplay();
        getDisplay().setEXPosition(getUser().getName(), 1);
        Statement stm = dbmanager.getStatement();
        try (PreparedStatement pstm = stm.getConnection().prepareStatement(TODAYS_ORDER)) {
            pstm.setInt(1, getUser().getId());
            pstm.setInt(2, getPlaceID());
            ResultSet rs = pstm.executeQuery();
            if (!rs.next()) {
                getDisplay().setEXPosition("Nemá objednáno", 3);
                return 0;
            }
            // The first row has portions left if any order does, so this means everything is
            // issued.
            if (rs.getInt("Kusu") <= rs.getInt("VydanoKusu")) {
                getDisplay().setEXPosition("Již vydáno", 3);
                return 0;
            }
            // The text is read before the update, while the result set is still in use.
            String meal = rs.getString("ChodTxt");
            try (PreparedStatement update = stm.getConnection().prepareStatement(
                    "UPDATE tobjednavky SET VydanoKusu = VydanoKusu + 1 WHERE Objednavka_Id = ?")) {
                update.setInt(1, rs.getInt("Objednavka_Id"));
                update.executeUpdate();
            }
            getDisplay().setEXPosition(meal, 3);
            setSegment(rs.getByte("CisloChodu"));
            String symbol = rs.getString("SymbolTerminalu");
            // The beep is the first letter of SymbolTerminalu, or 'F' when it is empty or null,
            // matching the reset in doAction.
            setMealBeep(symbol == null || symbol.isEmpty() ? 'F' : symbol.charAt(0));
            setTempDisplayText(meal);
            // This must stay before endAction, which sets the user to null.
            LOGGER.info(getTerminalID() + " Vydano " + meal + " stravnikovi " + getUser().getId());
            endAction();
            return 1;
        } catch (SQLException e) {
            LOGGER.error(getTerminalID() + " Chyba pri vydeji", e);
            // On error, the display still shows the name set above.
            return -1;
        } finally {
            close(stm);
        }
    }

    /**
     * Shows the user's name on line 1 and credit on line 2.
     */
    protected void showNameAndCredit() {
        getDisplay().nullDisplay();
        getDisplay().setEXPosition(getUser().getName(), 1);
        // DecimalFormat uses the default locale's separator, so 12.5 may show as "12,50".
        getDisplay().setEXPosition("Kredit: " + new DecimalFormat("0.00").format(getCredit(getUser().getId())), 2);
    }

    /**
     * Shows the user's name, credit and today's meal at this place.
     */
    protected int showInfo() {
        showNameAndCredit();
        Statement stm = dbmanager.getStatement();
        try (PreparedStatement pstm = stm.getConnection().prepareStatement(TODAYS_ORDER)) {
            pstm.setInt(1, getUser().getId());
            pstm.setInt(2, getPlaceID());
            ResultSet rs = pstm.executeQuery();
            // When every order is issued, this still shows an issued meal rather than "Nemá
            // objednáno".
            getDisplay().setEXPosition(rs.next() ? rs.getString("ChodTxt") : "Nemá objednáno", 3);
        } catch (SQLException e) {
            LOGGER.error(getTerminalID() + " Chyba pri zjistovani objednavky", e);
        } finally {
            close(stm);
        }
        // The user is logged out and 1 returned even after a database error.
        endAction();
        return 1;
    }

    /**
     * Close errors are ignored.
     */
    protected static void close(Statement stm) {
        try {
            stm.close();
        } catch (SQLException ignore) {
        }
    }
}
