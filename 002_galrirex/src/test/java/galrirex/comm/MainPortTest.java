package galrirex.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import galrirex.TestDatabase;
import galrirex.terminals.TerminalFake;
import galrirex.terminals.TerminalInformacniPrivate;
import galrirex.terminals.TerminalVydej;
import galrirex.util.CrcUtils;
import galrirex.util.StringConvertor;

/**
 * The router's start-up and a frame handled end to end: the router polls a terminal on a
 * pseudo-terminal made with socat, the test answers as the terminal with a chip read, and the
 * router answers with the display lines and the beeps; while its database is away, the router
 * says so on the display.
 */
public class MainPortTest {

    /**
     * A port name from the process id, between 100 and 999, so that parallel runs do not share a
     * link: pid 12345 gives /dev/ttyS745.
     */
    private static final String PORT = "/dev/ttyS" + (100 + ProcessHandle.current().pid() % 900);

    private TestDatabase db;
    private Process socat;

    @Before
    public void setUp() throws Exception {
        db = new TestDatabase();
        db.sampleDiner();
    }

    @After
    public void tearDown() {
        // Restores the default time zone that answersChipReadOnTheLine changes.
        TimeZone.setDefault(null);
        if (socat != null) {
            socat.destroy();
        }
    }

    private ServerConfiguration configuration() {
        return new ServerConfiguration(1, 1, 2, 5, 5, 5, 0, 20, 30, "/dev/ttyS0", 1, 3600000L, (byte) 1);
    }

    @Test
    public void startsWithTerminalsOfItsInstance() throws Exception {
        // The instance-2 row belongs to another router; of the other four rows, only three give
        // terminals, with the third at address 19.
        db.execute("INSERT INTO rtr_terminals (instanceNumber, Adress, Type, place_id) VALUES"
                + " (1, 17, 1, 1), (1, 18, 0, 0), (1, 19, 32, 1), (2, 17, 3, 1), (1, 20, 999, 1)");
        // The volume "5" given here reaches each terminal, as the last assert checks.
        MainPort port = new MainPort(null, configuration(), "5", false, db.context, false, true);

        assertEquals(3, port.getTerminals().size());
        assertTrue(port.getTerminals().get(0) instanceof TerminalVydej);
        assertTrue(port.getTerminals().get(1) instanceof TerminalFake);
        assertTrue(port.getTerminals().get(2) instanceof TerminalInformacniPrivate);
        assertEquals(19, port.getTerminals().get(2).getAdress());
        assertEquals("5", port.getTerminals().get(2).getVolume());
    }

    /**
     * The router started on a pseudo-terminal made with socat and linked as port (each test its own,
     * as the router of an earlier test keeps its port); the terminal's side is returned.
     */
    private File startRouter(ClassPathXmlApplicationContext context, String port) throws Exception {
        File terminal = File.createTempFile("terminal", "");
        // Only the name is kept, so the file appearing shows that socat has made the link.
        terminal.delete();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + terminal).start();
        // Waits up to 5 s (50 × 100 ms) for socat.
        for (int i = 0; i < 50 && !terminal.exists(); i++) {
            Thread.sleep(100);
        }
        Thread router = new Thread(new MainPort(port, configuration(), "-1", false, context, false, true));
        // A daemon thread, so the router never keeps the JVM alive after the tests.
        router.setDaemon(true);
        router.start();
        return terminal;
    }

    /**
     * Plays terminal 17: answers a poll with a chip read, one at a time, and collects the clock
     * sets, the display lines and the beep answers (their data) until the router sends last.
     */
    private static List<String> chipReadsUntil(InputStream in, OutputStream out, String last) throws Exception {
        List<String> received = new ArrayList<>();
        boolean chipSent = false;
        while (!received.contains(last)) {
            byte[] frame = readFrame(in);
            assertTrue(CrcUtils.isCorrect(StringConvertor.hexToString(frame)));
            // Byte 0 of a router frame is the address of the terminal it is sent to.
            assertEquals(17, frame[0]);
            // A clock set is kept whether or not a chip read is outstanding.
            if (frame[2] == 'E' && frame[3] == 'T') {
                received.add("ET");
            } else if (frame[2] == 'U' && !chipSent) {
                out.write(TestDatabase.frame(0x81, 17, TestDatabase.CHIP));
                out.flush();
                chipSent = true;
            } else if (chipSent && frame[2] == 'E' && frame[3] == 1) {
                // The text runs from byte 5 up to the 0x04 end mark and the two CRC bytes, hence
                // length − 8.
                received.add("E " + new String(frame, 5, frame.length - 8, "Windows-1250"));
            } else if (chipSent && frame[2] == 'I') {
                received.add("I " + StringConvertor.hexToString(Arrays.copyOfRange(frame, 4, frame.length - 2)));
                // The beep answer ends one read, so the next poll gets a new chip read.
                chipSent = false;
            }
        }
        return received;
    }

    @Test(timeout = 30000)
    public void answersChipReadOnTheLine() throws Exception {
        // SymbolTerminalu 7 asks for seven beeps; the answer has room for five
        db.execute("INSERT INTO rtr_terminals (instanceNumber, Adress, Type, place_id) VALUES (1, 17, 1, 1)",
                "INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu) VALUES (1, 1, CURDATE(), 10, 1)",
                "UPDATE tchody SET SymbolTerminalu = '7'");
        // East of UTC a cycle without a time from the database must not set the clocks.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Prague"));
        File terminal = startRouter(db.context, PORT);
        // The answer carries five 8201 groups, not the seven that SymbolTerminalu 7 asks for.
        String answer = "I 0101010582018201820182018201";
        try (InputStream in = new FileInputStream(terminal); FileOutputStream out = new FileOutputStream(terminal)) {
            assertEquals(Arrays.asList("E Novák Jan", "E Guláš", answer), chipReadsUntil(in, out, answer));
        }
        // The read issued the ordered portion.
        assertEquals(1, db.count("SELECT VydanoKusu FROM tobjednavky"));
    }

    @Test(timeout = 60000)
    public void showsLostDatabaseAndWorksAgainWhenItIsBack() throws Exception {
        db.execute("INSERT INTO rtr_terminals (instanceNumber, Adress, Type, place_id) VALUES (1, 17, 1, 1)",
                "INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu) VALUES (1, 1, CURDATE(), 10, 1)");
        // the router reaches the database through a relay that the test stops and starts again
        int relayPort;
        // A free port chosen by the system, closed again so socat can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            relayPort = free.getLocalPort();
        }
        ProcessBuilder relay = new ProcessBuilder("socat", "TCP-LISTEN:" + relayPort + ",bind=127.0.0.1,reuseaddr",
                "TCP:127.0.0.1:3306");
        Process database = relay.start();
        // Gives socat time to listen before the router connects.
        Thread.sleep(500);
        // Only the router's context, made after this, goes through the relay; the test's own
        // connections stay on 3306.
        System.setProperty("db.url", TestDatabase.URL.replace(":3306/", ":" + relayPort + "/"));
        // A port name of its own, because the router of the other test may still hold PORT.
        File terminal = startRouter(new ClassPathXmlApplicationContext("classpath:beans.xml"), PORT + "0");
        try (InputStream in = new FileInputStream(terminal); FileOutputStream out = new FileOutputStream(terminal)) {
            // With the relay stopped, the router's queries fail until a new relay starts.
            database.destroy();
            chipReadsUntil(in, out, "E Neni databaze");
            // A new relay on the same port; reuseaddr lets it bind again at once.
            database = relay.start();
            // Once the router reaches the database again, it shows the diner on a chip read.
            assertTrue(chipReadsUntil(in, out, "E Guláš").contains("E Novák Jan"));
        } finally {
            // Stops whichever relay was started last.
            database.destroy();
        }
    }

    private static byte[] readFrame(InputStream in) throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(in.read());
        int length = in.read();
        frame.write(length);
        // The length byte counts the whole frame, so length − 2 bytes follow it.
        for (int i = 2; i < length; i++) {
            frame.write(in.read());
        }
        return frame.toByteArray();
    }
}
