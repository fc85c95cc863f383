/*
 * Records attendance: each chip action inserts one row into rtr_dochazka holding the user's id,
 * this terminal's id and the database's current time, then shows the user's name and the local
 * time as HH:mm on the display.
 */
package galrirex.terminals;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Attendance terminal (type 100): a chip read marks the user's time in rtr_dochazka.
 */
public class TerminalDochazkaMarkTime extends TerminalBase {

    public TerminalDochazkaMarkTime(int adress, int type, boolean hasGraphicalDisplay, int placeID, int terminalId, int resetAfter, String volume) {
        // The mode slot is fixed at 0 and the configuration is null, as chipAction reads neither.
        setTerminal(adress, type, hasGraphicalDisplay, placeID, 0, terminalId, resetAfter, volume, null);
    }

    @Override
    protected int chipAction() {
        Statement stm = dbmanager.getStatement();
        try (PreparedStatement pstm = stm.getConnection().prepareStatement(
                "INSERT INTO rtr_dochazka (Stravnik_Id, terminal_id, Cas) VALUES (?, ?, NOW())")) {
            pstm.setInt(1, getUser().getId());
            pstm.setInt(2, getTerminalID());
            pstm.executeUpdate();
        } catch (SQLException e) {
            LOGGER.error(getTerminalID() + " Chyba pri zapisu dochazky", e);
            return -1;
        } finally {
            close(stm);
        }
        LOGGER.info(getTerminalID() + " Dochazka stravnika " + getUser().getId());
        getDisplay().nullDisplay();
        getDisplay().setEXPosition(getUser().getName(), 1);
        // The displayed time comes from the JVM clock, while Cas comes from the database's NOW(),
        // so the two differ when those clocks disagree.
        getDisplay().setEXPosition(new SimpleDateFormat("HH:mm").format(new Date()), 3);
        endAction();
        return 1;
    }
}
