package galrirex.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The router's connection to the canteen database (bean "DBManager" in beans.xml). It keeps one
 * connection, which the driver opens again on its next use once the database is back, and hands out
 * statements that the callers close. While the database is away, using a statement throws
 * SQLException.
 */
public class DBManager {

    private static final Logger LOGGER = Logger.getLogger(DBManager.class);

    private String url;
    private String user;
    private String password;
    private Connection connection;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * A scrollable statement on the one connection; the first call opens it.
     */
    public synchronized Statement getStatement() {
        try {
            // A failed open leaves connection null, so the next call tries again. Once opened, the
            // connection is kept for good.
            if (connection == null) {
                Properties properties = new Properties();
                properties.setProperty("user", user);
                properties.setProperty("password", password);
                // one attempt to reconnect on each use, so a lost database does not hold up the line
                properties.setProperty("autoReconnect", "true");
                properties.setProperty("maxReconnects", "1");
                connection = DriverManager.getConnection(url, properties);
            }
            // Each call creates a new statement on the shared connection. The caller must close
            // it, or statements pile up.
            return connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        } catch (SQLException e) {
            LOGGER.error("Nelze se pripojit k databazi " + url, e);
            // The caller sees an unchecked IllegalStateException, not SQLException.
            throw new IllegalStateException("Nelze se pripojit k databazi " + url, e);
        }
    }
}
