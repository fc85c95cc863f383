/*
 * Pairs a strip card with a chip in two steps: a strip read, delivered to buttonAction, looks up
 * the user whose Karta matches and keeps it in cardUser. The next chip read, of a known chip or an
 * unknown one, writes that chip's code to the pending user's Cip column. The pending user stays
 * until a chip is stored or another card read replaces it, so the card has to come before the
 * chip.
 */
package galrirex.terminals;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import galrirex.user.User;
import galrirex.util.StringConvertor;

/**
 * Type 1053: reader 0x01 is a strip reader; the strip card finds its user by tstravnici.Karta, and
 * the next chip read stores the chip's code as that user's tstravnici.Cip.
 */
public class TerminalOrbisStrip2Chip extends TerminalBase {

    /**
     * Stravnik naposled nactene karty; cip se mu priradi.
     */
    private User cardUser;

    public TerminalOrbisStrip2Chip(int adress, int type, boolean hasGraphicalDisplay, int placeID, int mode, int terminalId, int resetAfter, String volume) {
        setTerminal(adress, type, hasGraphicalDisplay, placeID, mode, terminalId, resetAfter, volume, null);
    }

    @Override
    protected int buttonAction(byte[] data) {
        // The raw frame data becomes the card string that is matched against the Karta column.
        String card = StringConvertor.hexToString(data);
        // A failed lookup also drops any earlier pending card, because cardUser is overwritten
        // with null.
        cardUser = findUser("Karta", card);
        if (cardUser == null) {
            LOGGER.info(getTerminalID() + " Neznama karta " + card);
            return 0;
        }
        getDisplay().nullDisplay();
        getDisplay().setEXPosition(cardUser.getName(), 1);
        return 1;
    }

    @Override
    protected int chipAction() {
        return storeChip();
    }

    @Override
    protected int unknownChipAction() {
        // An unregistered chip is stored the same way, so a chip unknown to the system can still
        // be assigned.
        return storeChip();
    }

    /**
     * Ulozi kod cipu stravnikovi naposled nactene karty.
     */
    private int storeChip() {
        if (cardUser == null) {
            LOGGER.info(getTerminalID() + " Cip " + getChipCode() + " bez predchozi karty");
            return 0;
        }
        Statement stm = dbmanager.getStatement();
        try (PreparedStatement pstm = stm.getConnection().prepareStatement(
                "UPDATE tstravnici SET Cip = ? WHERE Stravnik_Id = ?")) {
            pstm.setString(1, getChipCode());
            pstm.setInt(2, cardUser.getId());
            pstm.executeUpdate();
        } catch (SQLException e) {
            LOGGER.error(getTerminalID() + " Chyba pri ukladani cipu", e);
            return -1;
        } finally {
            close(stm);
        }
        LOGGER.info(getTerminalID() + " Cip " + getChipCode() + " ulozen stravnikovi " + cardUser.getId());
        getDisplay().nullDisplay();
        getDisplay().setEXPosition(cardUser.getName(), 1);
        getDisplay().setEXPosition("Čip uložen", 3);
        // Clearing the pending user makes one card assign exactly one chip; another chip read
        // needs a fresh card first.
        cardUser = null;
        endAction();
        return 1;
    }
}
