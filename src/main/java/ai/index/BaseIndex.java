package ai.index;

import ai.dao.Conn;
import ai.dao.IConn;

/**
 * Base of the indexes: hands out connections and closes JDBC resources.
 */
public abstract class BaseIndex implements IIndex {

    /**
     * @return a new connection, which the caller closes
     */
    protected IConn getCurrentConn() {
        return new Conn();
    }

    /**
     * Closes each resource that is not null. Errors are printed, not thrown.
     */
    public static void closeConnection(AutoCloseable... resources) {
        for (AutoCloseable resource : resources) {
            if (resource == null)
                continue;
            try {
                resource.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
