package ai.core;

/**
 * Database settings, each read once from a system property, with a default that points at a local
 * MariaDB. DB_TYPE "MySQL" selects MATCH ... AGAINST in UniDict, any other value the SQLite FTS query.
 */
public class AiGlobalDB {

    public static final String DB_TYPE = System.getProperty("ai.db.type", "MySQL");
    public static final String DB_URL = System.getProperty("ai.db.url", "jdbc:mariadb://localhost:3306/test");
    public static final String DB_USER = System.getProperty("ai.db.user", "root");
    public static final String DB_PASSWORD = System.getProperty("ai.db.password", "");
}
