package galrirex.terminals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Classical terminal (type 2): the configuration lists what the terminal does by code, Mode is
 * the 0-based index of the code in force (the first when out of range). V issues, S shows the
 * credit, Sd lists today's meals, O orders on a button, So cancels an order on a button.
 */
public class TerminalClassical extends TerminalObjednavka {

    /**
     * mode and configuration are set after super because TerminalObjednavka passes mode 0 and no
     * configuration to setTerminal.
     */
    public TerminalClassical(int adress, int type, boolean hasGraphicalDisplay, int placeID, int mode, int terminalId, int resetAfter, String volume, String configuration) {
        super(adress, type, hasGraphicalDisplay, placeID, terminalId, resetAfter, volume);
        this.mode = mode;
        this.configuration = configuration;
    }

    /**
     * Kod cinnosti, ktery plati (Mode je index do konfigurace, mimo rozsah prvni kod).
     */
    protected String getCode() {
        // Example: configuration "V, S,Sd" with mode 1 gives "S" after trim, and mode 5 gives "V".
        // A null configuration throws NullPointerException.
        String[] codes = configuration.split(",");
        return (mode >= 0 && mode < codes.length ? codes[mode] : codes[0]).trim();
    }

    @Override
    protected int chipAction() {
        // The code is looked up again on every read, so changing mode or configuration takes
        // effect on the next chip.
        switch (getCode()) {
        case "V":
            return issueMeal();
        case "S":
            return showInfo();
        case "Sd":
            return showTodaysMeals();
        case "O":
        // Both ordering codes show name and credit on a chip read. Whether a button orders or
        // cancels is decided in buttonAction.
        case "So":
            return super.chipAction();
        default:
            LOGGER.warn(getTerminalID() + " Neznamy kod cinnosti " + getCode());
            return 0;
        }
    }

    @Override
    protected int buttonAction(byte[] data) {
        String code = getCode();
        if (code.equals("O")) {
            return super.buttonAction(data);
        }
        // Buttons do nothing under V, S and Sd. Under So, a button pressed before a chip read
        // returns 0 without logging.
        if (!code.equals("So") || getUser() == null) {
            return 0;
        }
        // The button number is read as an unsigned byte, 0 to 255. data must hold at least one
        // byte.
        setLastButtonTouched(data[0] & 0xFF);
        return cancelOrder();
    }

    /**
     * Zrusi nevydanou zitrejsi objednavku jidla na tlacitku (Platne = -1, nebo radek smaze).
     */
    private int cancelOrder() {
        // Any result other than 1 refuses with whatever text getTempDisplayText holds.
        if (getMealOnButton() != 1) {
            return refuse(getTempDisplayText());
        }
        // Only rows not yet issued and not already cancelled match. With the inherited interval of
        // 1, that means tomorrow.
        String where = " WHERE Stravnik_Id = ? AND Vydejna_Id = ? AND Datum = DATE_ADD(CURDATE(), INTERVAL ? DAY)"
                + " AND Chod_Id = ? AND VydanoKusu = 0 AND Platne >= 0";
        Statement stm = dbmanager.getStatement();
        // The marked row keeps the unique key that order() revives through ON DUPLICATE KEY
        // UPDATE.
        try (PreparedStatement pstm = stm.getConnection().prepareStatement(gs.isUsePlatne()
                ? "UPDATE tobjednavky SET Platne = -1" + where : "DELETE FROM tobjednavky" + where)) {
            pstm.setInt(1, getUser().getId());
            pstm.setInt(2, getPlaceID());
            pstm.setInt(3, interval);
            pstm.setInt(4, getMealId());
            // Zero rows covers three cases: never ordered, already issued, or already cancelled.
            if (pstm.executeUpdate() == 0) {
                return refuse("Nemá objednáno");
            }
        } catch (SQLException e) {
            LOGGER.error(getTerminalID() + " Chyba pri ruseni objednavky", e);
            return -1;
        } finally {
            close(stm);
        }
        LOGGER.info(getTerminalID() + " Zruseno " + getTempDisplayText() + " stravnikovi " + getUser().getId());
        getDisplay().nullDisplay();
        getDisplay().setEXPosition(getUser().getName(), 1);
        getDisplay().setEXPosition("Zrušeno", 2);
        getDisplay().setEXPosition(getTempDisplayText(), 3);
        endAction();
        return 1;
    }

    /**
     * Vypise dnesni jidla teto vydejny, na kazdy radek displeje jedno.
     */
    private int showTodaysMeals() {
        getDisplay().nullDisplay();
        Statement stm = dbmanager.getStatement();
        try (PreparedStatement pstm = stm.getConnection().prepareStatement("SELECT tchody.ChodTxt FROM jidlo"
                + " JOIN tchody ON tchody.Chod_Id = jidlo.cid WHERE jidlo.Id_misto = ? AND jidlo.Datum = CURDATE()"
                + " AND tchody.ZobrazitChod = 1 ORDER BY tchody.CisloChodu")) {
            pstm.setInt(1, getPlaceID());
            // The ResultSet closes with pstm when the try block ends.
            ResultSet rs = pstm.executeQuery();
            int line = 1;
            // Meals beyond the display size are dropped. Order follows CisloChodu.
            while (line <= getDisplay().getDisplaySize() && rs.next()) {
                getDisplay().setEXPosition(rs.getString("ChodTxt"), line++);
            }
            if (line == 1) {
                getDisplay().setEXPosition("Není jídelníček", 1);
            }
        } catch (SQLException e) {
            LOGGER.error(getTerminalID() + " Chyba pri vypisu jidelnicku", e);
            return -1;
        } finally {
            close(stm);
        }
        endAction();
        return 1;
    }
}
