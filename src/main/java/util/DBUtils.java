/*
 * Loads the database settings from the classpath resource db.properties once, when the class is
 * first used, and opens JDBC connections from them. It also offers a helper that closes a result
 * set, statement and connection in one call.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * 数据库工具类，连接参数读自 db.properties
 */
public class DBUtils {

    private static final Properties props = new Properties();

    static {
        try (InputStream in = DBUtils.class.getResourceAsStream("/db.properties")) {
            // A missing resource leaves in null, and Properties.load then throws
            // NullPointerException during class initialization.
            props.load(in);
        } catch (IOException e) {
            // Once initialization fails, every later use of the class throws NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    public static Connection getConnection() {
        try {
            // The keys are url, user and password; an absent key is passed on as null.
            return DriverManager.getConnection(props.getProperty("url"),
                    props.getProperty("user"), props.getProperty("password"));
        } catch (SQLException e) {
            // The SQLException is wrapped unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Closes in the reverse order of opening, and any argument may be null; a single try covers
     * all three, so an exception from an earlier close leaves the later ones unclosed and is only
     * printed.
     */
    public static void closeAll(Connection conn, PreparedStatement ps, ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
