/*
 * Tests three classical terminals over the sample diner. Address 17 is type 2 in Mode 3 with five
 * codes, address 18 is type 23 in Mode 7 with two codes, and address 19 is type 24 without a
 * configuration. A payment of 100 gives the diner credit, and an rtr_buttons row names meal 10.
 * Each test reads the chip, presses a button and checks the display and the tobjednavky rows.
 */
package galrirex.terminals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static galrirex.TestDatabase.button;
import static galrirex.TestDatabase.chip;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import galrirex.TestDatabase;
import galrirex.comm.GlobalSetting;

/**
 * Classical terminals (types 2, 21-25): the code in force (configuration at index Mode) decides
 * what a chip read and a button do.
 */
public class TerminalClassicalTest {

    /**
     * An SQL expression, not a date, so the database works out tomorrow from its own current date.
     */
    private static final String TOMORROW = "DATE_ADD(CURDATE(), INTERVAL 1 DAY)";
    private static final String ORDER = "INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu)"
            + " VALUES (1, 1, " + TOMORROW + ", 10, 1)";

    private TestDatabase db;
    private List<TerminalCommonInterface> terminals;

    @Before
    public void setUp() throws Exception {
        db = new TestDatabase();
        db.sampleDiner();
        db.execute("INSERT INTO rtr_terminals (instanceNumber, Adress, Type, place_id, Mode, configuration)"
                + " VALUES (1, 17, 2, 1, 3, 'S,Sd,O,So,V'), (1, 18, 23, 1, 7, 'Sd,V'), (1, 19, 24, 1, 0, NULL)",
                "INSERT INTO rtr_buttons VALUES (1, 1, 10)",
                "INSERT INTO tplatby (Stravnik_Id, Castka, DatumPlatby, DruhPlatby_Id) VALUES (1, 100, CURDATE(), 1)");
        terminals = db.terminals(false);
    }

    @Test
    public void cancelsTomorrowsOrderOfMealOnButton() throws Exception {
        TerminalCommonInterface so = terminals.get(0);
        db.execute(ORDER);
        assertEquals(1, chip(so));
        assertEquals("Novák Jan", so.getDisplay().getEXPosition(1));
        // Cancelling tomorrow's order deletes its row, as the count of 0 that follows shows.
        assertEquals(1, button(so, 1));
        assertEquals("Zrušeno", so.getDisplay().getEXPosition(2));
        assertEquals(0, db.count("SELECT COUNT(*) FROM tobjednavky"));

        assertEquals(1, chip(so));
        assertEquals(-2, button(so, 1));
        assertEquals("Nemá objednáno", so.getDisplay().getEXPosition(3));
        assertNull(so.getUser());

        // With usePlatne on, a cancel keeps the row and sets its Platne to -1 instead of deleting
        // it.
        GlobalSetting gs = db.globalSetting();
        gs.setUsePlatne(true);
        so.setGlobalSetting(gs);
        db.execute(ORDER);
        assertEquals(1, chip(so));
        assertEquals(1, button(so, 1));
        assertEquals(-1, db.count("SELECT Platne FROM tobjednavky"));
    }

    @Test
    public void firstCodeListsTodaysMealsWhenModeOutOfRange() throws Exception {
        // Mode 7 lies beyond the two codes, so the first code, Sd, applies: a chip lists the day's
        // meals from jidlo, and a button gives 0.
        TerminalCommonInterface meals = terminals.get(1);
        db.execute("INSERT INTO jidlo (Id_misto, Datum, cid, schvaleno) VALUES (1, CURDATE(), 10, 1)");
        assertEquals(1, chip(meals));
        assertEquals("Guláš", meals.getDisplay().getEXPosition(1));
        assertEquals(0, button(meals, 1));
    }

    @Test
    public void rowWithoutConfigurationTakesDefault() throws Exception {
        // S (the credit), the default's first code, not Sd of the row before
        TerminalCommonInterface bonap = terminals.get(2);
        assertEquals(1, chip(bonap));
        // The replace lets the check pass whether the locale writes a decimal comma or a point.
        assertEquals("Kredit: 100,00", bonap.getDisplay().getEXPosition(2).replace('.', ','));
    }
}
