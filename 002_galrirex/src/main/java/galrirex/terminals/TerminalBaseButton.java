/*
 * Resolves which meal sits on the last pressed button of a terminal and answers the ordering
 * questions for the current user against the database: portion prices, whether credit covers them,
 * whether the meal is forbidden or already ordered, the maximum and ordered portion counts, and
 * whether an approved menu is shown. A subclass sets lastButtonTouched, then getMealOnButton fills
 * mealId, the segment and the temporary display text from the button pairing. Each query method
 * takes its own Statement from dbmanager, closes it and its ResultSet in finally, and reports
 * trouble as return codes (-1, -3, -99, 0) instead of exceptions. The interval argument is a day
 * offset from today, so 0 is today and 1 is tomorrow.
 */
package galrirex.terminals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.Calendar;

import galrirex.util.StringConvertor;

public abstract class TerminalBaseButton extends TerminalBase implements TerminalCommonInterface {

    /**
     * Starts at 0, and 0 is also stored when no meal is paired with the pressed button, so 0 marks
     * "no meal".
     */
    private int mealId = 0;
    /**
     * Button number from the terminal; getMealOnButton reads it, so it must be set before that
     * call.
     */
    private int lastButtonTouched;

    protected void setMealId(int meal) {
        this.mealId = meal;
    }
    
    protected int getMealId() {
        return mealId;
    }

    public int getLastButtonTouched() {
        return lastButtonTouched;
    }

    protected void setLastButtonTouched(int lbt) {
        this.lastButtonTouched = lbt;
    }

    /**
     * Vypocita aktualni radovou cenu pro stravnika, v textovem formatu
     *
     * @param numberOfMeals
     */
    protected String sumMealPriceString(int numberOfMeals, int interval, int meal) {
        // Without a user no price is looked up and the fixed text "000.00" is returned.
        if (getUser() == null) {
            return "000.00";
        } else {
            // The pattern keeps at most two decimals and drops trailing zeros, so 12.5 gives
            // "12.5" and 30.0 gives "30", using the default locale's decimal separator.
            DecimalFormat myFormatter = new DecimalFormat("###.##");
            return myFormatter.format(sumMealPrice(numberOfMeals, interval, meal));
        }
    }

    /**
     * Vypocita aktualni radovou cenu pro stravnika
     *
     * @param numberOfMeals
     */
    protected double sumMealPrice(int numberOfMeals, int interval, int meal) {
        // Adds one price lookup per portion and passes the loop index as the portion's ordinal, so
        // numberOfMeals 3 queries ordinals 0, 1 and 2; zero or a negative count gives 0.0.
        // getUser() must be non-null.
        double mealPrice = 0.0;
        for (int i = 0; i < numberOfMeals; i++) {
            mealPrice += getMealPrice(meal, getUser().getId(), interval, i);
        }
        return mealPrice;
    }

    /**
     * The last parameter receives the portion ordinal from sumMealPrice, not a count.
     */
    protected double getMealPrice(int cid, int idStravnik, int interval, int numberOfMeals) {
        Calendar calendar = Calendar.getInstance();
        // Adds interval days to the current moment, so the date handed to the DAO keeps today's
        // time of day.
        calendar.add(Calendar.DAY_OF_YEAR, interval);
        return getSelectDao().getMealPriceByChod(calendar.getTime(), idStravnik, cid, numberOfMeals);
    }

    /**
     * Zkontroluje zda je stravnikovi povoleno objednat tolik jidel
     *
     * @param numberOfMeals
     */
    protected int checkCredit(int numberOfMeals, int interval, int meal) {
        // Returns 1 when credit reaches the required amount, otherwise -3. With credit checking
        // on, the required amount is the price alone: credit 50 against price 60 gives -3. With it
        // off, getMaxKredit is added: price 60 and max credit -100 require -40, so credit 50 gives
        // 1.
        double mealPrice;
        if (getUser().isKontrolovatKredit()) {
            mealPrice = sumMealPrice(numberOfMeals, interval, meal);
        } else {
            try {
                mealPrice = sumMealPrice(numberOfMeals, interval, meal) + getUser().getMaxKredit();
            } catch (Exception e) {
                // If the credit limit cannot be read, the required amount becomes -100000, so any
                // credit of at least that passes.
                mealPrice = -100000;
                LOGGER.error(getTerminalID() + "Nepodarilo se zjistit limit kreditu pro konkretniho stravnika, nastaven na 100000");
            }
        }
        if (getCredit(getUser().getId()) >= mealPrice) {
            return 1;
        } else {
            LOGGER.info(getTerminalID() + " " + "Uzivatel UsrID: " + getUser().getId() + "nema dostatek kreditu na objednani tohoto jidla ChID:" + meal);
            return -3;
        }
    }

    /**
     * Zjisti jake jidlo je pred tlacitkem, na nemz bylo naposled stisknuto
     */
    protected int getMealOnButton() {
        // Uses the stored button and this terminal's id; the lookup writes mealId, segment and
        // display text as side effects.
        return getMealOnButtonByTerminal(getLastButtonTouched(), getTerminalID());
    }

    /**
     * Zjisti jake jidlo je pred tlacitkem. Parovani jidla a tlacitka je
     * v tabulce rtr_buttons.
     *
     * @param buttonId
     * @param terminalId
     * @return 1 pokud je jidlo nalezeno, jinak -1
     */
    private int getMealOnButtonByTerminal(int buttonId, int terminalId) {
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            // Sets the connection character set before the meal text is read and converted.
            stm.execute("SET NAMES 'utf8'"); 
            // Joins the button pairing with the meal table on meal id for this terminal and
            // button; only the first matching row is used.
            rs = stm.executeQuery(
                "SELECT *, tchody.ChodTxt, tchody.CisloChodu, tchody.Chod_Id FROM rtr_buttons, tchody WHERE terminal_id ="
                        + terminalId 
                        + " AND button =" + buttonId + " AND rtr_buttons.meal_id = tchody.chod_id ");

            rs.beforeFirst();
            if (rs.next()) {
                // On success three pieces of shared state change together: mealId, the segment
                // taken from CisloChodu, and the text shown on the display.
                setMealId(rs.getInt("meal_id"));
                setSegment(rs.getByte("CisloChodu"));
                setTempDisplayText(StringConvertor.latin1ToUTF(rs.getString("ChodTxt")));
                return 1;

            } else {
                // No pairing clears the display, sets segment and mealId to 0 and shows an error
                // text, so later order steps see no meal.
                LOGGER.warn(getTerminalID() + " " + "Neni nadefinovane zadne jidlo na tlacitku " + getLastButtonTouched());
                getDisplay().nullDisplay();
                setSegment((byte) 0);
                setMealId(0);
                setTempDisplayText("Špatné tlačítko");
                return -1;
            }
        } catch (SQLException e) {
            // A query error returns -1 but leaves mealId and segment as the previous lookup left
            // them.
            LOGGER.error(getTerminalID() + "Chyba pri parovani tlacitka s jidlem");
            return -1;
        } finally {
            // Close failures are swallowed so the value returned from try or catch stands.
            if (rs != null) try {
                rs.close();
            } catch (SQLException ignore) {
            }
            rs = null;
            try {
                stm.close();
            } catch (SQLException ignore) {
            }
            stm = null;
        }
    }

    /**
     * Zjisti, zda-li je dane jidlo mezu zakazanymi pro uzivatele.
     *
     * @param meal id zkoumaneho jidla
     * @return true pokud je jidlo zakazane, jinak false
     */
    protected boolean isMealForUserForbidden(int meal) {
        // Any row in tzasji for this user and meal means forbidden; a query error returns false,
        // treated as not forbidden.
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            String sql = "select * from tzasji WHERE Stravnik_Id = " + getUser().getId() + " "
                    + "AND chod_id = " + meal + "";
            rs = stm.executeQuery(sql);
            sql = null;
            if (!rs.next()) {
                LOGGER.debug(getTerminalID() + " " + "Stravnik nema chod " + meal + " zakazany");
                return false;
            } else {
                return true;
            }
        } catch (SQLException ex) {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return false;
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (SQLException ignore) {
            }
            rs = null;
            try {
                stm.close();
            } catch (SQLException ignore) {
            }
            stm = null;
        }
    }

    /**
     * Zjisti, zda-li uzivatel jiz ma tento type objednavky, ktera je definovana
     * symbolem terminalu chodu
     *
     * @param interval interval ve dnech (napr. 1 = zitrejsi jidelnicek)
     * @param meal id chodu
     * @return true pokud je jiz objednano
     */
    protected boolean hasUserTypeOrdered(int interval, int meal) {

        // Matches the user's orders for today plus interval whose meal shares SymbolTerminalu with
        // the given meal, so a different meal with the same symbol also counts; rows with negative
        // platne are ignored. A query error returns false.
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            String sql = "select * from tobjednavky "
                    + "LEFT JOIN tchody ON tobjednavky.chod_id=tchody.chod_id "
                    + "WHERE Stravnik_Id = " + getUser().getId() + " "
                    + "AND Datum = DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) AND "
                    + "tchody.SymbolTerminalu = (SELECT SymbolTerminalu FROM tchody WHERE chod_id = " + meal + " LIMIT 1) "
                    + "AND platne >= 0";
                    
            rs = stm.executeQuery(sql);
            sql = null;
            if (!rs.next()) {
                LOGGER.debug(getTerminalID() + " " + "Stravnik jeste nema tento typ objednavky");
                return false;
            } else {
                return true;
            }
        } catch (SQLException ex) {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return false;
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (SQLException ignore) {
            }
            rs = null;
            try {
                stm.close();
            } catch (SQLException ignore) {
            }
            stm = null;
        }
    }
    
    
    /**
     * 
     * Zjisti maximalni pocet danych jidel
     * 
     */
    protected int getMaxMesses(int interval, int meal){
        // Reads jidel_max from the first menu row for this place, date and meal; no row returns 0
        // and a query error -99, so callers must tell those apart.
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            rs = stm.executeQuery("select jidel_max "
                    + "from jidlo "
                    + "LEFT JOIN tchody ON jidlo.cid=tchody.Chod_Id "
                    + "WHERE Id_misto = " + getPlaceID() + " "
                    + "AND Datum = DATE_ADD(CURDATE(), INTERVAL " + interval+ " DAY) AND cid = " + meal);
            if (rs.next()) {
                return rs.getInt("jidel_max");
            } else {
                LOGGER.warn(getTerminalID() + " " + "Nezjisten maximalni pocet jidel");
                return 0;
            }
        } catch (SQLException ex) {
            LOGGER.error(getTerminalID() + "Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return -99;
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (SQLException ignore) {
            }
            rs = null;
            try {
                stm.close();
            } catch (SQLException ignore) {
            }
            stm = null;
        }
    }

    
    /**
     * Zkontroluje zda-li stravnik v urcite den uz nema nejakou objednavku v
     * konkretni vydejne
     *
     * @param interval interval ve dnech (napr. 1 = zitrejsi jidelnicek)
     * @param meal id chodu, pokud je vetsi nez 0
     * @return cislo objednavky (zaporne, pokud uz je vse vydano), -1 pokud
     * stravnik nema objednano, -99 pri chybe dotazu
     */
    protected int hasUserSpecifiedOrdered(int interval, int meal) {
        // Looks for the user's order at this place for today plus interval, ignoring negative
        // platne; a meal of 0 or less drops the meal filter and takes any order there.
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            String sql = "select * from tobjednavky WHERE Stravnik_Id = " + getUser().getId() + " "
                    + "AND Vydejna_Id = " + getPlaceID() + " "
                    + "AND Datum = DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) "
                    + "AND platne >= 0";
            if (meal > 0) {
                sql += " AND chod_id = " + meal;
            }
            rs = stm.executeQuery(sql);
            sql = null;
            if (rs.next()) {
                // The sign of the returned id carries the dispense state: Kusu 2 and VydanoKusu 1
                // with id 57 returns 57, while Kusu 2 and VydanoKusu 2 returns -57. Only the first
                // row is read.
                if ((rs.getInt("Kusu") > rs.getInt("VydanoKusu"))) {
                    return rs.getInt("Objednavka_Id");
                } else {    
                    return -rs.getInt("Objednavka_Id");
                }
            } else {
                LOGGER.info(getTerminalID() + " " + "Stravnik StrId:" + getUser().getId() + " nema objednavku na vydejne" + " VydId:" + getPlaceID() + " " + interval + " dni dopredu");
                return -1;
            }

        } catch (SQLException ex) {
            LOGGER.error(getTerminalID() + "Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return -99;
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (SQLException ignore) {
            }
            rs = null;
            try {
                stm.close();
            } catch (SQLException ignore) {
            }
            stm = null;
        }
    }

    /**
     * Vraci pocet objednanych jidel na danou vydejnu v celkem.
     *
     * @param interval interval ve dnech (napr. 1 = zitrejsi jidelnicek)
     * @param meal id chodu
     * @return pocet objednanych jidel, 0 pokud nezjisten, pri chybe dotazu -99
     */
    protected int getOrderedMessesCount(int interval, int meal) {
        // Sums Kusu over orders at this place and date for the meal itself or any meal in its
        // SkupChodu group, skipping negative platne; with no matching orders the sum is SQL NULL,
        // which getInt reads as 0.
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            rs = stm.executeQuery("SELECT SUM(Kusu) as ks FROM tobjednavky "
                    + "JOIN tchody ON tobjednavky.chod_id = tchody.chod_id "
                    + "WHERE (tobjednavky.Chod_Id=" + meal + " OR tchody.SkupChodu_id = "
                    + "(SELECT SkupChodu_id from tchody where chod_id = "+meal+")) AND "
                    + "Datum=DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) "
                    + "AND platne >= 0 AND tobjednavky.vydejna_Id = "+ getPlaceID() +"");
            if (rs.next()) {
                return rs.getInt("ks");
            } else {
                LOGGER.warn(getTerminalID() + " " + "Nezjisten pocet objednanych jidel");
                return 0;
            }
        } catch (SQLException ex) {
            LOGGER.error(getTerminalID() + "Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return -99;
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (SQLException ignore) {
            }
            rs = null;
            try {
                stm.close();
            } catch (SQLException ignore) {
            }
            stm = null;
        }
    }

    /**
     * Zkontroluje existenci zobrazeneho a schvaleneho jidelnicku pro dane jidlo.
     *
     * @param interval
     * @param meal
     * @return vraci 1 pokud je definovane, -1 pokud neni definovane a -99 pri
     * chybe dotazu
     */
    protected int isSpecifiedJidelnicek(int interval, int meal) {
        // Returns 1 only when a menu row exists for this place, date and meal with both
        // ZobrazitChod and schvaleno set to 1; otherwise -1, or -99 on a query error.
        ResultSet rs = null;
        Statement stm = dbmanager.getStatement();
        try {
            String sql = "select * from jidlo "
                    + "LEFT JOIN tchody ON jidlo.cid=tchody.Chod_Id "
                    + "WHERE Id_misto = " + getPlaceID() + " "
                    + "AND Datum = DATE_ADD(CURDATE(), INTERVAL " + interval + " DAY) AND cid = " + meal + " "
                            + "AND ZobrazitChod=1 AND schvaleno = 1";
            rs = stm.executeQuery(sql);
            sql = null;
            if (rs.next()) {
                return 1;
            } else {
                LOGGER.error(getTerminalID() + " " + "Neni vypsan jidelnicek a je zapnuta jeho kontrola");
                return -1;
            }

        } catch (SQLException ex) {
            LOGGER.error("Chyba v SQL dotazu. Prosim overte jeho spravnost.", ex);
            return -99;
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (SQLException ignore) {
            }
            rs = null;
            try {
                stm.close();
            } catch (SQLException ignore) {
            }
            stm = null;
        }
    }
}
