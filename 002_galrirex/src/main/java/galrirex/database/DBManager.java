package galrirex.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * The router's connection to the canteen database (bean "DBManager" in beans.xml). It keeps one
 * connection, opens it again when it is lost, and hands out statements that the callers close.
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
     * A scrollable statement on a live connection, or null when the database cannot be reached.
     */
    public synchronized Statement getStatement() {
        try {
            if (connection == null || !connection.isValid(2)) {
                connection = DriverManager.getConnection(url, user, password);
            }
            return connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        } catch (SQLException e) {
            LOGGER.error("Nelze se pripojit k databazi " + url, e);
            return null;
        }
    }
}
