/*
 * Test fixture that rebuilds a local MySQL database on every construction and makes it reachable
 * under the JNDI name that production code looks up, so the code under test runs unchanged against
 * it. The constructor drops and recreates the database, runs the shared schema, binds the data
 * source and inserts fixed data. Helpers then run SQL, read single values, build a controller or a
 * logged-in session, and install a minimal FacesContext.
 */
package cz.tortalin.zw.icant;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextWrapper;

import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.test.util.ReflectionTestUtils;

import cz.tortalin.zw.icant.db.UserControllerImpl;
import cz.tortalin.zw.icant.functions.SecurityFunction;
import galrirex.comm.GlobalSetting;

/**
 * A database icant_test made anew from the shared schema.sql, bound as java:comp/env/jdbc/CustomersDB,
 * with two diners, three meals and their prices, order limits and a menu on DAY.
 */
public class IcantDatabase {

    /**
     * zeroDateTimeBehavior=convertToNull reads zero dates as null rather than failing.
     */
    public static final String URL = "jdbc:mysql://127.0.0.1:3306/icant_test"
            + "?useSSL=false&useUnicode=true&characterEncoding=UTF-8&zeroDateTimeBehavior=convertToNull";

    /** Four days from today: its order and cancel limit (one working day before, 10:00) is never past. */
    public final String day = date(4);
    public final DriverManagerDataSource dataSource = new DriverManagerDataSource(URL, "root", "");

    public IcantDatabase() throws Exception {
        // Connects without a database name because icant_test may not exist yet; any earlier copy
        // is dropped along with its data.
        try (Connection con = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false", "root", "");
                Statement stm = con.createStatement()) {
            stm.execute("DROP DATABASE IF EXISTS icant_test");
            stm.execute("CREATE DATABASE icant_test DEFAULT CHARSET utf8mb4");
        }
        try (InputStream in = getClass().getResourceAsStream("/schema.sql")) {
            // Whole-line -- comments are removed before the text is split at every ';', so
            // schema.sql must keep semicolons out of literals and out of comments that follow code
            // on the same line.
            String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
            for (String sql : schema.split(";")) {
                if (!sql.isBlank()) {
                    execute(sql);
                }
            }
        }
        // Installs a fresh JNDI context builder for the JVM, so new InitialContext() in production
        // code resolves java:comp/env and then jdbc/CustomersDB to this data source.
        SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/jdbc/CustomersDB", dataSource);
        // Fixed data the tests count on: one place and category 1 with pocetdot 2. Two diners of
        // that category have the login names and passwords the tests use. Courses 10 and 11 share
        // terminal symbol 1 and TypChodu 1, and course 20 has symbol 2. Prices are 30 subsidised
        // and 80 full for 10 and 11, and 5 and 10 for 20, with PocetKusuDo 1. Limits are at 10:00,
        // all three courses are on an approved menu on day, and each diner has a 200 payment.
        execute("INSERT INTO tvydejny VALUES (1, 'Jídelna')",
                "INSERT INTO tkategorie (Kategorie_Id, KategorieTxt, pocetdot) VALUES (1, 'Zaměstnanci', 2)",
                "INSERT INTO tstravnici (Stravnik_Id, Jmeno, Prijmeni, Kategorie_Id, StravnikVydejna_Id, PlatnostOd)"
                        + " VALUES (1, 'Jan', 'Novák', 1, 1, '2020-01-01'), (2, 'Eva', 'Malá', 1, 1, '2020-01-01')",
                "INSERT INTO tstravnicistat VALUES (1, 'novak', 'heslo', 0), (2, 'mala', 'tajne', 0)",
                "INSERT INTO tchody (Chod_Id, ChodTxt, SymbolTerminalu, TypChodu) VALUES"
                        + " (10, 'Guláš', '1', 1), (11, 'Řízek', '1', 1), (20, 'Polévka', '2', 2)",
                "INSERT INTO tcenik (Kategorie_Id, Chod_Id, Cena1VcetneDPH, Cena2VcetneDPH, DotChod, PocetKusuDo, PlatnostCenyOd)"
                        + " VALUES (1, 10, 30, 80, 1, 1, '2020-01-01'), (1, 11, 30, 80, 1, 1, '2020-01-01'), (1, 20, 5, 10, 1, 1, '2020-01-01')",
                "INSERT INTO rtr_sablony (variant, id_misto, id_kategorie, objednatdo, zrusitdo, platiOd, platiDo)"
                        + " VALUES (10, 1, 0, '10:00', '10:00', '2020-01-01', '2099-12-31'), (11, 1, 0, '10:00', '10:00', '2020-01-01', '2099-12-31'),"
                        + " (20, 1, 0, '10:00', '10:00', '2020-01-01', '2099-12-31')",
                "INSERT INTO jidlo (Id_misto, Datum, cid, schvaleno) VALUES (1, '" + day + "', 10, 1), (1, '" + day + "', 11, 1), (1, '" + day + "', 20, 1)",
                "INSERT INTO tdruhplatby VALUES (1, 'Vklad', 1)",
                "INSERT INTO tplatby (Stravnik_Id, Castka, DatumPlatby, DruhPlatby_Id) VALUES (1, 200, '2020-01-01', 1), (2, 200, '2020-01-01', 1)");
    }

    /** yyyy-MM-dd of today plus days. */
    public static String date(int days) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls over month and year ends, so negative and large offsets both work.
        c.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    public void execute(String... sqls) throws SQLException {
        // All statements share one connection and run in order; the first failure stops the rest.
        try (Connection con = dataSource.getConnection(); Statement stm = con.createStatement()) {
            for (String sql : sqls) {
                stm.execute(sql);
            }
        }
    }

    /** The first column of the first row, or null. */
    public String value(String sql) throws SQLException {
        try (Connection con = dataSource.getConnection(); Statement stm = con.createStatement();
                ResultSet rs = stm.executeQuery(sql)) {
            // A SQL NULL in that cell also gives null.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** A controller with the data source and the GlobalSetting read from rtr_setting, as Spring wires it. */
    public UserControllerImpl controller(String... settings) throws SQLException {
        for (String s : settings) {
            // Each setting is key=value. Only the text between the first and second '=' is kept as
            // the value, and REPLACE leaves it in rtr_setting for every later controller on this
            // database.
            String[] kv = s.split("=");
            execute("REPLACE INTO rtr_setting (settingKey, settingValue) VALUES ('" + kv[0] + "', '" + kv[1] + "')");
        }
        UserControllerImpl uc = new UserControllerImpl();
        uc.setDataSource(dataSource);
        // GlobalSetting is built after the settings are written, so it sees them, and is set by
        // reflection into the field globalSetting.
        ReflectionTestUtils.setField(uc, "globalSetting", new GlobalSetting());
        return uc;
    }

    /** A session logged in with that login and password. */
    public SecurityFunction login(String login, String password, String... settings) throws SQLException {
        SecurityFunction sf = new SecurityFunction();
        sf.setUserController(controller(settings));
        // The login result is not checked, so a wrong password returns a session whose user is
        // null.
        sf.login(login, password);
        return sf;
    }

    /** A current FacesContext whose session map holds the given session and whose messages are kept. */
    public static class Faces extends FacesContextWrapper {
        public final Map<String, Object> session = new HashMap<String, Object>();
        public final List<String> messages = new ArrayList<String>();

        /**
         * Registers itself as the current FacesContext for this thread; release must be called, or
         * later code on the thread still sees it.
         */
        public Faces(SecurityFunction sf) {
            session.put("securityFunction", sf);
            setCurrentInstance(this);
        }

        @Override
        public FacesContext getWrapped() {
            // With no wrapped context, any FacesContext method not overridden here fails with a
            // NullPointerException.
            return null;
        }

        @Override
        public ExternalContext getExternalContext() {
            // A new wrapper is made on each call, but every one shares the session map, so values
            // put into it stay.
            return new ExternalContextWrapper() {
                @Override
                public ExternalContext getWrapped() {
                    return null;
                }

                @Override
                public Map<String, Object> getSessionMap() {
                    return session;
                }

                @Override
                public String getRequestContextPath() {
                    // SessionAndTagsTest expects image links that start with this path.
                    return "/icant";
                }
            };
        }

        @Override
        public void addMessage(String clientId, FacesMessage message) {
            // Kept as the client id, a colon and the summary, so a global message shows as null
            // followed by the summary.
            messages.add(clientId + ": " + message.getSummary());
        }

        @Override
        public void release() {
            setCurrentInstance(null);
        }
    }
}
