/*
 * Checks chip handling on attendance, access and strip-to-chip terminals, each built from one
 * rtr_terminals row over a fresh sample database. Each test takes a terminal from the list by the
 * position of its row in the insert, feeds it a read through the TestDatabase helpers, and checks
 * the 1 or 0 result, a display line and the rows left in the database.
 */
package galrirex.terminals;

import static org.junit.Assert.assertEquals;
import static galrirex.TestDatabase.chip;
import static galrirex.TestDatabase.read;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import galrirex.TestDatabase;

/**
 * Chip-only terminals: attendance (100), access (1024, 1050-1052) and strip card to chip (1053).
 */
public class TerminalPristupTest {

    private TestDatabase db;
    private List<TerminalCommonInterface> terminals;

    @Before
    public void setUp() throws Exception {
        db = new TestDatabase();
        db.sampleDiner();
        db.execute("INSERT INTO rtr_terminals (instanceNumber, Adress, Type, place_id, Mode)"
                + " VALUES (1, 17, 100, 1, 0), (1, 18, 1024, 1, 1), (1, 19, 1050, 1, 2), (1, 20, 1053, 1, 0)");
        // Tests expect the list in row order: index 0 is address 17 (type 100), 1 is 18 (1024), 2
        // is 19 (1050) and 3 is 20 (1053).
        terminals = db.terminals(false);
    }

    @Test
    public void attendanceMarksTime() throws Exception {
        TerminalCommonInterface dochazka = terminals.get(0);
        assertEquals(1, chip(dochazka));
        assertEquals("Novák Jan", dochazka.getDisplay().getEXPosition(1));
        // Only an attendance row stamped within the last minute counts, so the check finds the row
        // this read wrote.
        assertEquals(1, db.count("SELECT COUNT(*) FROM rtr_dochazka WHERE Stravnik_Id = 1 AND terminal_id = 1"
                + " AND Cas > NOW() - INTERVAL 1 MINUTE"));
    }

    @Test
    public void accessByValidityAndCategory() throws Exception {
        TerminalCommonInterface pevi = terminals.get(1);
        assertEquals(1, chip(pevi));
        assertEquals("Vstup povolen", pevi.getDisplay().getEXPosition(3));

        TerminalCommonInterface areal = terminals.get(2);
        // The same diner is refused at address 19 while address 18 admits him, so the outcome
        // depends on the terminal row and not only on the diner.
        assertEquals(0, chip(areal));
        assertEquals("Vstup zakázán", areal.getDisplay().getEXPosition(3));

        // Moving PlatnostDo of every diner to yesterday makes the terminal that just admitted
        // diner 1 refuse him.
        db.execute("UPDATE tstravnici SET PlatnostDo = DATE_SUB(CURDATE(), INTERVAL 1 DAY)");
        assertEquals(0, chip(pevi));
        assertEquals("Vstup zakázán", pevi.getDisplay().getEXPosition(3));
    }

    @Test
    public void stripCardThenChipStoresChip() throws Exception {
        TerminalCommonInterface strip = terminals.get(3);
        db.execute("UPDATE tstravnici SET Karta = '1234'");
        // With no chip stored for the diner yet, this 0x81 read is refused.
        assertEquals(0, read(strip, 0x81, (byte) 0x55, (byte) 0x66));

        // Bytes 0x12 0x34 match the Karta '1234' set above, and after this read the same 0x81 read
        // succeeds and its bytes 0x55 0x66 are stored as Cip '5566'.
        assertEquals(1, read(strip, 0x01, (byte) 0x12, (byte) 0x34));
        assertEquals(1, read(strip, 0x81, (byte) 0x55, (byte) 0x66));
        assertEquals(1, db.count("SELECT COUNT(*) FROM tstravnici WHERE Stravnik_Id = 1 AND Cip = '5566'"));
    }
}
