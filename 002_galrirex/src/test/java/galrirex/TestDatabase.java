/*
 * Builds a fresh MySQL test database on localhost for each test and gives the tests helpers around
 * it. The constructor drops and recreates the database and runs schema.sql statement by statement.
 * It then sets db.url to this database before loading beans.xml, so the Spring context and its
 * DBManager work on it. Each helper opens its own root connection. terminals() builds terminals
 * ready for use, and read, chip and button feed them frames built by frame().
 */
package galrirex;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.springframework.context.support.ClassPathXmlApplicationContext;

import galrirex.comm.GlobalSetting;
import galrirex.database.DBManager;
import galrirex.database.Router;
import galrirex.terminals.TerminalCommonInterface;

/**
 * A database made anew from schema.sql for each test, and the router's Spring context on it.
 */
public class TestDatabase {

    /**
     * The chip every test reads; sampleDiner stores it in Cip as the hex text 0A1B2C3D.
     */
    public static final byte[] CHIP = { 0x0A, 0x1B, 0x2C, 0x3D };
    /**
     * The test.db system property can change the database name.
     */
    public static final String NAME = System.getProperty("test.db", "galrirex_test");
    public static final String URL = "jdbc:mysql://127.0.0.1:3306/" + NAME
            + "?useSSL=false&useUnicode=true&characterEncoding=UTF-8&zeroDateTimeBehavior=convertToNull";

    public final ClassPathXmlApplicationContext context;
    public final DBManager db;

    public TestDatabase() throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false", "root", "");
                Statement stm = con.createStatement()) {
            stm.execute("DROP DATABASE IF EXISTS " + NAME);
            stm.execute("CREATE DATABASE " + NAME + " DEFAULT CHARSET utf8mb4");
        }
        try (InputStream in = getClass().getResourceAsStream("/schema.sql")) {
            // Lines starting with -- are blanked before the split on semicolons, so a semicolon
            // inside such a comment cannot cut a statement in two.
            String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
            for (String sql : schema.split(";")) {
                if (!sql.isBlank()) {
                    execute(sql);
                }
            }
        }
        // Set before the context is created, so that the context built from beans.xml can see this
        // URL when it loads.
        System.setProperty("db.url", URL);
        context = new ClassPathXmlApplicationContext("classpath:beans.xml");
        db = (DBManager) context.getBean("DBManager");
    }

    public void execute(String... sqls) throws SQLException {
        try (Connection con = DriverManager.getConnection(URL, "root", "");
                Statement stm = con.createStatement()) {
            for (String sql : sqls) {
                stm.execute(sql);
            }
        }
    }

    public long count(String sql) throws SQLException {
        try (Connection con = DriverManager.getConnection(URL, "root", "");
                Statement stm = con.createStatement()) {
            java.sql.ResultSet rs = stm.executeQuery(sql);
            // Expects a query that yields one row, such as COUNT or SUM, and returns its first
            // column. SUM over no rows gives NULL, which getLong returns as 0.
            rs.next();
            return rs.getLong(1);
        }
    }

    public GlobalSetting globalSetting() {
        return new GlobalSetting(db);
    }

    /**
     * A place, a category, diner 1 (chip 0A1B2C3D, valid today) and a meal with its price.
     */
    public void sampleDiner() throws SQLException {
        execute("INSERT INTO tvydejny VALUES (1, 'Jídelna')",
                "INSERT INTO tkategorie (Kategorie_Id, KategorieTxt, pocetdot) VALUES (1, 'Zaměstnanci', 1)",
                "INSERT INTO tstravnici (Stravnik_Id, Jmeno, Prijmeni, Kategorie_Id, StravnikVydejna_Id, PlatnostOd, Cip)"
                        + " VALUES (1, 'Jan', 'Novák', 1, 1, '2020-01-01', '0A1B2C3D')",
                "INSERT INTO tstravnicistat VALUES (1, 'novak', 'heslo', 0)",
                "INSERT INTO tchody (Chod_Id, ChodTxt, CisloChodu, SymbolTerminalu, SkupChodu_Id, TypChodu) VALUES (10, 'Guláš', 1, '2', 1, 1)",
                "INSERT INTO tcenik (Kategorie_Id, Chod_Id, Cena1VcetneDPH, Cena2VcetneDPH, DotChod, PocetKusuDo, PlatnostCenyOd)"
                        + " VALUES (1, 10, 30, 80, 1, 1, '2020-01-01')",
                "INSERT INTO tdruhplatby VALUES (1, 'Vklad', 1)");
    }

    /**
     * The terminals of instance 1, made ready as MainPort makes them.
     */
    public List<TerminalCommonInterface> terminals(boolean printer) {
        // Builds the terminals from the rtr_terminals rows of instance 1; tests index the list in
        // the order the rows were inserted.
        List<TerminalCommonInterface> terminals = new Router(db, 1, 20, "-1").getTerminalAdresses();
        for (TerminalCommonInterface t : terminals) {
            t.setApplicationContext(context);
            t.setDBManager(db);
            t.setGlobalSetting(globalSetting());
            // init comes only after the context, the DBManager and the GlobalSetting are given;
            // the printer is set last.
            t.init();
            t.setPrinter(printer, "/dev/lp0");
        }
        return terminals;
    }

    /**
     * What the terminal read, handed to it as MainPort hands a received frame.
     */
    public static int read(TerminalCommonInterface terminal, int reader, byte... data) {
        // The reader goes into the frame and, as two hex digits, to setStrReader: 0x81 gives "81".
        terminal.setStrReader(String.format("%02X", reader));
        return terminal.doAction(frame(reader, terminal.getAdress(), data));
    }

    public static int chip(TerminalCommonInterface terminal) {
        return read(terminal, 0x81, CHIP);
    }

    public static int button(TerminalCommonInterface terminal, int button) {
        return read(terminal, 0x01, (byte) button);
    }

    /**
     * A terminal frame as the terminals send it: server address, length, five zero bytes, the
     * reader, the terminal address, the data and the CRC.
     */
    public static byte[] frame(int reader, int address, byte... data) {
        // Adds 11 bytes around the data: two header bytes, five zero bytes, the reader, the
        // address and two CRC bytes. A 4-byte chip therefore gives a 15-byte frame.
        byte[] frame = new byte[11 + data.length];
        frame[0] = 1;
        // The length byte counts the whole frame, CRC included; a reader of the line uses it to
        // find where the frame ends.
        frame[1] = (byte) frame.length;
        frame[7] = (byte) reader;
        frame[8] = (byte) address;
        System.arraycopy(data, 0, frame, 9, data.length);
        int crc = galrirex.util.CrcUtils.crc16(frame, frame.length - 2);
        // The CRC is written low byte first, the order CrcUtils.isCorrect compares.
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }
}
