/*
 * Checks issuing, information and print terminals built from three rtr_terminals rows, with diner
 * 1 given a payment of 100 dated today. Tests add today's order for meal 10 where needed and read
 * a chip through TestDatabase.chip. They then compare the result code, the display lines, the
 * segment, the beep and the VydanoKusu counter of that order, which only the issuing terminal is
 * expected to raise.
 */
package galrirex.terminals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static galrirex.TestDatabase.chip;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import galrirex.TestDatabase;

/**
 * Issuing and information terminals, built by Router from rtr_terminals as the router builds them.
 */
public class TerminalVydejTest {

    private TestDatabase db;
    private List<TerminalCommonInterface> terminals;

    @Before
    public void setUp() throws Exception {
        db = new TestDatabase();
        db.sampleDiner();
        db.execute("INSERT INTO rtr_terminals (instanceNumber, Adress, Type, place_id) VALUES (1, 17, 1, 1), (1, 18, 3, 1), (1, 19, 11, 1)",
                "INSERT INTO tplatby (Stravnik_Id, Castka, DatumPlatby, DruhPlatby_Id) VALUES (1, 100, CURDATE(), 1)");
        // Tests expect the list in row order: index 0 is type 1 at address 17, 1 is type 3 at 18,
        // and 2 is type 11 at 19.
        terminals = db.terminals(true);
    }

    @Test
    public void issuesTodaysOrderOncePerPortion() throws Exception {
        db.execute("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu) VALUES (1, 1, CURDATE(), 10, 1)");
        TerminalCommonInterface vydej = terminals.get(0);

        assertEquals(1, chip(vydej));
        assertEquals("Novák Jan", vydej.getDisplay().getEXPosition(1));
        assertEquals("Guláš", vydej.getDisplay().getEXPosition(3));
        assertEquals(1, vydej.getSegment());
        assertEquals('2', vydej.getMealBeep());
        // The VydanoKusu of the single order reaches 1 after one successful issue.
        assertEquals(1, db.count("SELECT VydanoKusu FROM tobjednavky"));
        // The issuing terminal holds no user after the read, unlike the print terminal checked in
        // printTerminalKeepsUserForReceipt.
        assertNull(vydej.getUser());

        // A second read on the same day is refused and the counter stays at 1, since the order is
        // for one portion.
        assertEquals(0, chip(vydej));
        assertEquals("Již vydáno", vydej.getDisplay().getEXPosition(3));
        assertEquals(1, db.count("SELECT VydanoKusu FROM tobjednavky"));
    }

    @Test
    public void refusesDinerWithoutOrder() throws Exception {
        TerminalCommonInterface vydej = terminals.get(0);
        // With no tobjednavky row for today, the read fails with code 0.
        assertEquals(0, chip(vydej));
        assertEquals("Nemá objednáno", vydej.getDisplay().getEXPosition(3));
    }

    @Test
    public void informationShowsCreditAndMeal() throws Exception {
        db.execute("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu) VALUES (1, 1, CURDATE(), 10, 1)");
        TerminalCommonInterface info = terminals.get(1);
        assertEquals(1, chip(info));
        // Swapping a point for a comma lets the credit match whether it is formatted with a point
        // or with a comma.
        assertEquals("Kredit: 70,00", info.getDisplay().getEXPosition(2).replace('.', ','));
        assertEquals("Guláš", info.getDisplay().getEXPosition(3));
        // Showing the information leaves VydanoKusu at 0.
        assertEquals(0, db.count("SELECT VydanoKusu FROM tobjednavky"));
    }

    @Test
    public void printTerminalKeepsUserForReceipt() throws Exception {
        db.execute("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu) VALUES (1, 1, CURDATE(), 10, 1)");
        TerminalCommonInterface print = terminals.get(2);
        assertEquals(1, chip(print));
        assertTrue(print.isPrinteable());
        // After the read the print terminal still holds diner 1, which the receipt needs.
        assertEquals("Novák Jan", print.getUser().getName());
    }
}
