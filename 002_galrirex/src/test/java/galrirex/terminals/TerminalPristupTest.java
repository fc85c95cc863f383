package galrirex.terminals;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import galrirex.TestDatabase;
import galrirex.database.Router;

/**
 * Chip-only terminals: attendance (100), access (1024, 1050-1052) and strip card to chip (1053).
 */
public class TerminalPristupTest {

    private static final byte[] CHIP = { 0x0A, 0x1B, 0x2C, 0x3D };

    private TestDatabase db;
    private List<TerminalCommonInterface> terminals;

    @Before
    public void setUp() throws Exception {
        db = new TestDatabase();
        db.sampleDiner();
        db.execute("INSERT INTO rtr_terminals (instanceNumber, Adress, Type, place_id, Mode)"
                + " VALUES (1, 17, 100, 1, 0), (1, 18, 1024, 1, 1), (1, 19, 1050, 1, 2), (1, 20, 1053, 1, 0)");
        terminals = new Router(db.db, 1, 20, "-1").getTerminalAdresses();
        for (TerminalCommonInterface t : terminals) {
            t.setApplicationContext(db.context);
            t.setDBManager(db.db);
            t.setGlobalSetting(db.globalSetting());
            t.init();
            t.setPrinter(false, "/dev/lp0");
        }
    }

    private int chip(TerminalCommonInterface terminal, byte... chip) {
        terminal.setStrReader("81");
        return terminal.doAction(TestDatabase.frame(0x81, terminal.getAdress(), chip));
    }

    @Test
    public void attendanceMarksTime() throws Exception {
        TerminalCommonInterface dochazka = terminals.get(0);
        assertEquals(1, chip(dochazka, CHIP));
        assertEquals("Novák Jan", dochazka.getDisplay().getEXPosition(1));
        assertEquals(1, db.count("SELECT COUNT(*) FROM rtr_dochazka WHERE Stravnik_Id = 1 AND terminal_id = 1"
                + " AND Cas > NOW() - INTERVAL 1 MINUTE"));
    }

    @Test
    public void accessByValidityAndCategory() throws Exception {
        TerminalCommonInterface pevi = terminals.get(1);
        assertEquals(1, chip(pevi, CHIP));
        assertEquals("Vstup povolen", pevi.getDisplay().getEXPosition(3));

        TerminalCommonInterface areal = terminals.get(2);
        assertEquals(0, chip(areal, CHIP));
        assertEquals("Vstup zakázán", areal.getDisplay().getEXPosition(3));

        db.execute("UPDATE tstravnici SET PlatnostDo = DATE_SUB(CURDATE(), INTERVAL 1 DAY)");
        assertEquals(0, chip(pevi, CHIP));
        assertEquals("Vstup zakázán", pevi.getDisplay().getEXPosition(3));
    }

    @Test
    public void stripCardThenChipStoresChip() throws Exception {
        TerminalCommonInterface strip = terminals.get(3);
        db.execute("UPDATE tstravnici SET Karta = '1234'");
        assertEquals(0, chip(strip, (byte) 0x55, (byte) 0x66));

        strip.setStrReader("01");
        assertEquals(1, strip.doAction(TestDatabase.frame(0x01, strip.getAdress(), (byte) 0x12, (byte) 0x34)));
        assertEquals(1, chip(strip, (byte) 0x55, (byte) 0x66));
        assertEquals(1, db.count("SELECT COUNT(*) FROM tstravnici WHERE Stravnik_Id = 1 AND Cip = '5566'"));
    }
}
