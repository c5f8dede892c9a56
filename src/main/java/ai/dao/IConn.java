package ai.dao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A database connection as the indexes pass it around. close() throws no checked exception.
 */
public interface IConn extends AutoCloseable {

    PreparedStatement prepareStatement(String sql) throws SQLException;

    /**
     * The statement behind the returned result set closes when the result set is closed.
     */
    ResultSet executeQuery(String sql) throws SQLException;

    int executeUpdate(String sql) throws SQLException;

    void setAutoCommit(boolean autoCommit) throws SQLException;

    void commit() throws SQLException;

    @Override
    void close();
}
