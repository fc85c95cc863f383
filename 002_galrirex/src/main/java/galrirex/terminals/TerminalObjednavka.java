package galrirex.terminals;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;

/**
 * Ordering terminal (type 5): a chip read shows the user's name and credit, a button orders the
 * meal on it for tomorrow.
 */
public class TerminalObjednavka extends TerminalBaseButton {

    /**
     * Den objednavky: 1 zitra, 0 dnes (minutky).
     */
    protected int interval = 1;
    /**
     * true: objednano a rovnou vydano (minutky), false: vyda se na vydejnim terminalu.
     */
    protected boolean orderType = false;

    public TerminalObjednavka(int adress, int type, boolean hasGraphicalDisplay, int placeID, int terminalId, int resetAfter, String volume) {
        // Field initializers run before this body, so a subclass that wants other interval or
        // orderType values must assign them after calling super, as TerminalMinutka does.
        setTerminal(adress, type, hasGraphicalDisplay, placeID, 0, terminalId, resetAfter, volume, null);
    }

    @Override
    protected int chipAction() {
        showNameAndCredit();
        return 1;
    }

    @Override
    protected int buttonAction(byte[] data) {
        if (getUser() == null) {
            LOGGER.info(getTerminalID() + " Tlacitko bez nacteneho cipu");
            return 0;
        }
        // Only the first data byte is used, masked to 0..255, so a byte 0x90 gives button 144
        // rather than -112.
        setLastButtonTouched(data[0] & 0xFF);
        return order();
    }

    /**
     * Objedna jidlo na naposled stisknutem tlacitku, pokud ho nic nebrani.
     */
    protected int order() {
        if (getMealOnButton() != 1) {
            // Any result other than 1 refuses with whatever text getTempDisplayText holds at that
            // moment.
            return refuse(getTempDisplayText());
        }
        int meal = getMealId();
        if (gs.isCheckJidelnicek() && isSpecifiedJidelnicek(interval, meal) != 1) {
            return refuse("Neschválený jídelníček");
        }
        if (isMealForUserForbidden(meal)) {
            return refuse("Zakázané jídlo");
        }
        int order = existingOrder(meal);
        // Here existingOrder gives -1, so an earlier order refuses; a positive id from a subclass
        // skips this check and adds a portion instead.
        if (order <= 0 && hasUserTypeOrdered(interval, meal)) {
            return refuse("Již objednáno");
        }
        int max = getMaxMesses(interval, meal);
        // A max of 0 or less means no limit; for example max 50 with 50 already ordered refuses.
        if (max > 0 && getOrderedMessesCount(interval, meal) >= max) {
            return refuse("Vyprodáno");
        }
        if (checkCredit(1, interval, meal) != 1) {
            return refuse("Nedostatek kreditu");
        }
        // porce jde do KusuC1 (dotovana) nebo KusuC2 podle pravidla, kterym je ocenena
        Calendar day = Calendar.getInstance();
        // This adds interval days to today on the JVM clock, matching the SQL date CURDATE() plus
        // interval on the database clock.
        day.add(Calendar.DAY_OF_YEAR, interval);
        int kusuC1 = getSelectDao().isSubsidisedByChod(day.getTime(), getUser().getId(), meal) ? 1 : 0;
        Statement stm = dbmanager.getStatement();
        try (PreparedStatement pstm = stm.getConnection().prepareStatement(order > 0
                ? "UPDATE tobjednavky SET Kusu = Kusu + 1, KusuC1 = KusuC1 + ?, KusuC2 = KusuC2 + ? WHERE Objednavka_Id = ?"
                : "INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, KusuC1, KusuC2, VydanoKusu, CasObj, DatumObj, ZdrojObj_Id)"
                        + " VALUES (?, ?, DATE_ADD(CURDATE(), INTERVAL ? DAY), ?, 1, ?, ?, ?, CURTIME(), CURDATE(), 2)"
                        // zrusena objednavka (Platne = -1) stejneho jidla drzi unikatni klic
                        + " ON DUPLICATE KEY UPDATE Kusu = 1, KusuC1 = VALUES(KusuC1), KusuC2 = VALUES(KusuC2),"
                        + " VydanoKusu = VALUES(VydanoKusu), Platne = 1, ZdrojObj_Id = 2")) {
            if (order > 0) {
                pstm.setInt(1, kusuC1);
                // Exactly one of KusuC1 and KusuC2 grows by one: a subsidised meal gives 1 and 0,
                // otherwise 0 and 1.
                pstm.setInt(2, 1 - kusuC1);
                pstm.setInt(3, order);
            } else {
                pstm.setInt(1, getUser().getId());
                pstm.setInt(2, getPlaceID());
                pstm.setInt(3, interval);
                pstm.setInt(4, meal);
                pstm.setInt(5, kusuC1);
                pstm.setInt(6, 1 - kusuC1);
                // With orderType true VydanoKusu starts at 1, so the order counts as issued at
                // once.
                pstm.setInt(7, orderType ? 1 : 0);
            }
            // The affected row count is not checked; an insert that meets the unique key revives
            // that row with Platne = 1 instead.
            pstm.executeUpdate();
        } catch (SQLException e) {
            LOGGER.error(getTerminalID() + " Chyba pri objednavani", e);
            return -1;
        } finally {
            close(stm);
        }
        LOGGER.info(getTerminalID() + " Objednano " + getTempDisplayText() + " stravnikovi " + getUser().getId());
        getDisplay().nullDisplay();
        getDisplay().setEXPosition(getUser().getName(), 1);
        getDisplay().setEXPosition("Objednáno", 2);
        getDisplay().setEXPosition(getTempDisplayText(), 3);
        endAction();
        return 1;
    }

    /**
     * Objednavka jidla, ke ktere se prida porce misto odmitnuti; zde zadna (-1).
     */
    protected int existingOrder(int meal) {
        // -1 means no order to add to, so order keeps refusing a repeat order.
        return -1;
    }

    /**
     * Ukaze duvod odmitnuti a ukonci akci.
     */
    protected int refuse(String reason) {
        // Both the log line and the display read getUser, so callers check for a user before
        // reaching here.
        LOGGER.info(getTerminalID() + " Odmitnuto (" + reason + ") stravnikovi " + getUser().getId());
        getDisplay().nullDisplay();
        getDisplay().setEXPosition(getUser().getName(), 1);
        getDisplay().setEXPosition(reason, 3);
        endAction();
        // -2 tells the caller the action was refused and its reason is on the display.
        return -2;
    }
}
