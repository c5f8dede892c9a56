/*
 * Wraps a single JDBC connection, opened from AiGlobalDB's URL, user and password when the object
 * is built, and passes each call straight to it. Failing to connect is rethrown unchecked, and
 * close() prints its errors instead of throwing them, as IConn requires.
 */
package ai.dao;

import ai.core.AiGlobalDB;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One JDBC connection, opened from the settings in AiGlobalDB.
 */
public class Conn implements IConn {

    private final Connection connection;

    /**
     * @throws IllegalStateException when the database can't be reached
     */
    public Conn() {
        try {
            connection = DriverManager.getConnection(AiGlobalDB.DB_URL, AiGlobalDB.DB_USER, AiGlobalDB.DB_PASSWORD);
        }
        catch (SQLException e) {
            throw new IllegalStateException("cannot connect to " + AiGlobalDB.DB_URL, e);
        }
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return connection.prepareStatement(sql);
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        Statement statement = connection.createStatement();
        // The statement can't be closed here, because that would close the result set before the
        // caller reads it.
        statement.closeOnCompletion();
        return statement.executeQuery(sql);
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        // Only the update count leaves this method, so the statement is closed at once.
        try (Statement statement = connection.createStatement()) {
            return statement.executeUpdate(sql);
        }
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        connection.setAutoCommit(autoCommit);
    }

    @Override
    public void commit() throws SQLException {
        connection.commit();
    }

    @Override
    public void close() {
        try {
            connection.close();
        }
        catch (SQLException e) {
            // Printing instead of rethrowing keeps close() free of checked exceptions, so IConn
            // works in try-with-resources without a catch.
            e.printStackTrace();
        }
    }
}
