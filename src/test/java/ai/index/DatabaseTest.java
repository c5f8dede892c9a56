package ai.index;

import ai.core.AiGlobalDB;
import ai.dao.Conn;
import ai.dao.IConn;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Base of the MariaDB tests: each test starts from empty tables, with a connection of its own.
 */
public abstract class DatabaseTest {

    protected IConn conn;

    @BeforeEach
    protected void setUp() throws Exception {
        load("/schema-mysql.sql");
        conn = new Conn();
    }

    @AfterEach
    protected void tearDown() {
        conn.close();
    }

    /**
     * Loads a shipped schema into the database that AiGlobalDB names. On MySQL the tables are
     * dropped first.
     */
    public static void load(String resource) throws IOException, SQLException {
        String script;
        try (InputStream in = DatabaseTest.class.getResourceAsStream(resource)) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (IConn conn = new Conn()) {
            if (!AiGlobalDB.DB_TYPE.equals("MySQL")) {
                conn.executeUpdate(script);
                return;
            }
            conn.executeUpdate("DROP TABLE IF EXISTS ai_zindex_user, ai_unindex_dict");
            for (String statement : script.split(";")) {
                if (!statement.isBlank())
                    conn.executeUpdate(statement);
            }
        }
    }
}
