/*
 * Tests ordering terminals against the sample diner, a payment of 100, meal 10 on the menu for
 * today and tomorrow, and four terminals at addresses 17 to 20. Each test reads the chip and
 * presses a button. It then checks the display, whether the user was kept, and the rows in
 * tobjednavky. The terminal list keeps insertion order, so index 0 is address 17 and index 3 is
 * address 20.
 */
package galrirex.terminals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static galrirex.TestDatabase.button;
import static galrirex.TestDatabase.chip;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import galrirex.TestDatabase;

/**
 * Ordering terminals (types 5, 6, 7 and 4): a chip read, then a button orders the meal on it.
 */
public class TerminalObjednavkaTest {

    private static final String TOMORROW = "DATE_ADD(CURDATE(), INTERVAL 1 DAY)";

    private TestDatabase db;
    private List<TerminalCommonInterface> terminals;

    @Before
    public void setUp() throws Exception {
        db = new TestDatabase();
        db.sampleDiner();
        db.execute("INSERT INTO rtr_terminals (instanceNumber, Adress, Type, place_id) VALUES (1, 17, 5, 1), (1, 18, 6, 1), (1, 19, 7, 1), (1, 20, 4, 1)",
                "INSERT INTO rtr_buttons VALUES (1, 1, 10), (2, 1, 10), (3, 1, 10), (4, 1, 10)",
                "INSERT INTO jidlo (Id_misto, Datum, cid, schvaleno) VALUES (1, CURDATE(), 10, 1), (1, " + TOMORROW + ", 10, 1)",
                "INSERT INTO tplatby (Stravnik_Id, Castka, DatumPlatby, DruhPlatby_Id) VALUES (1, 100, CURDATE(), 1)");
        terminals = db.terminals(false);
    }

    /** Chip and button; the order must be refused, and the reason on line 3 is returned. */
    private String refusal(TerminalCommonInterface terminal, int button) {
        // A refused order returns -2 and drops the user, so each refusal needs a new chip read
        // first.
        assertEquals(1, chip(terminal));
        assertEquals(-2, button(terminal, button));
        assertNull(terminal.getUser());
        return terminal.getDisplay().getEXPosition(3);
    }

    @Test
    public void ordersMealOnButtonForTomorrow() throws Exception {
        TerminalCommonInterface obj = terminals.get(0);
        assertEquals(1, chip(obj));
        assertEquals("Kredit: 100,00", obj.getDisplay().getEXPosition(2).replace('.', ','));

        assertEquals(1, button(obj, 1));
        assertEquals("Objednáno", obj.getDisplay().getEXPosition(2));
        assertEquals("Guláš", obj.getDisplay().getEXPosition(3));
        assertNull(obj.getUser());
        assertEquals(1, db.count("SELECT COUNT(*) FROM tobjednavky WHERE Stravnik_Id = 1 AND Vydejna_Id = 1 AND Chod_Id = 10"
                + " AND Datum = " + TOMORROW + " AND Kusu = 1 AND VydanoKusu = 0 AND ZdrojObj_Id = 2"));
    }

    @Test
    public void refusesWithReason() throws Exception {
        TerminalCommonInterface obj = terminals.get(0);
        // A button with no chip read before it returns 0 and orders nothing.
        assertEquals(0, button(obj, 1));

        // Button 9 matches none of the rtr_buttons rows inserted in setUp.
        assertEquals("Špatné tlačítko", refusal(obj, 9));

        db.execute("UPDATE jidlo SET schvaleno = 0");
        assertEquals("Neschválený jídelníček", refusal(obj, 1));

        // jidel_max = 1 allows one portion of the meal, which the sold-out case relies on later.
        // The tzasji row makes meal 10 banned until it is deleted.
        db.execute("UPDATE jidlo SET schvaleno = 1, jidel_max = 1", "INSERT INTO tzasji VALUES (1, 10)");
        assertEquals("Zakázané jídlo", refusal(obj, 1));

        // A credit of 10 is below the price of 30 in the sample tcenik row.
        db.execute("DELETE FROM tzasji", "UPDATE tplatby SET Castka = 10");
        assertEquals("Nedostatek kreditu", refusal(obj, 1));

        // Diner 2 takes the single portion that jidel_max allows, so diner 1 finds the meal sold
        // out.
        db.execute("UPDATE tplatby SET Castka = 100",
                "INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu) VALUES (2, 1, " + TOMORROW + ", 10, 1)");
        assertEquals("Vyprodáno", refusal(obj, 1));

        db.execute("DELETE FROM tobjednavky");
        assertEquals(1, chip(obj));
        assertEquals(1, button(obj, 1));
        // A second order of the same meal for the same day is refused, and the existing row keeps
        // Kusu 1.
        assertEquals("Již objednáno", refusal(obj, 1));
        assertEquals(1, db.count("SELECT SUM(Kusu) FROM tobjednavky"));
    }

    @Test
    public void ordersWhenBanListCannotBeRead() throws Exception {
        // a ban lookup that fails counts the meal as allowed
        db.execute("DROP TABLE tzasji");
        TerminalCommonInterface obj = terminals.get(0);
        assertEquals(1, chip(obj));
        assertEquals(1, button(obj, 1));
    }

    @Test
    public void moreMessesAddsPortion() throws Exception {
        // with subsidies, 110 pays the subsidised first portion (30) and the full second one (80),
        // not a third
        db.execute("UPDATE tplatby SET Castka = 110", "INSERT INTO rtr_setting (settingKey, settingValue) VALUES ('useDonation', '1')");
        // A new list is built so that the terminals pick up the useDonation setting inserted just
        // above; the list from setUp was made before it.
        TerminalCommonInterface more = db.terminals(false).get(1);
        for (int i = 0; i < 2; i++) {
            assertEquals(1, chip(more));
            assertEquals(1, button(more, 1));
        }
        assertEquals("Nedostatek kreditu", refusal(more, 1));
        // Both portions land in one row: Kusu 2, split into one portion at the first price and one
        // at the second.
        assertEquals(1, db.count("SELECT COUNT(*) FROM tobjednavky WHERE Datum = " + TOMORROW + " AND Kusu = 2 AND KusuC1 = 1 AND KusuC2 = 1"));
        assertEquals(1, db.count("SELECT COUNT(*) FROM tobjednavky"));
    }

    @Test
    public void printerWritesOrder() throws Exception {
        File paper = File.createTempFile("printer", ".txt");
        paper.deleteOnExit();
        TerminalCommonInterface print = terminals.get(2);
        // The printer writes to a temp file, so the printed text can be read back.
        print.setPrinter(true, paper.getPath());
        assertEquals(1, chip(print));
        assertEquals(1, button(print, 1));

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        String text = Files.readString(paper.toPath());
        assertTrue(text, text.startsWith(new SimpleDateFormat("dd.MM.yyyy").format(tomorrow.getTime())));
        // The print has no accents: Novák Jan and Guláš come out as Novak Jan and Gulas.
        assertTrue(text, text.contains("Novak Jan") && text.contains("Gulas"));
    }

    @Test
    public void minutkaOrdersAndIssuesToday() throws Exception {
        TerminalCommonInterface minutka = terminals.get(3);
        assertEquals(1, chip(minutka));
        assertEquals(1, button(minutka, 1));
        // Type 4 orders for today rather than tomorrow and issues at once, so VydanoKusu is
        // already 1.
        assertEquals(1, db.count("SELECT COUNT(*) FROM tobjednavky WHERE Datum = CURDATE() AND Kusu = 1 AND VydanoKusu = 1"));
    }
}
