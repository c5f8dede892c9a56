/*
 * Stores and queries links between nid and did values, each with a double weight, in one table
 * through JDBC prepared statements. Many operations come as a pair: one form gets its own
 * connection, prints any error and returns an empty collection, false or a partial result. The
 * other form uses the caller's IConn, closes only its own statement and result set, and in some
 * cases lets SQLException through. Lookups run both ways: dids for one nid, and weighted nids for
 * one or many dids, the latter sent in fixed-size IN batches. Unweighted links are added with
 * insert ignore, weighted ones go through an existence check that picks update or insert, and
 * whole-table scans return lists, nested maps or triples.
 */
package ai.index;

import ai.dao.Conn;
import ai.dao.IConn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

public class DictZindex extends BaseIndex {

    public static final String Index_Table_Name = "ai_zindex_user";
    /**
     * Number of placeholders in every IN clause built by getNidByDid for a collection; the SQL
     * text and the binding loop both read this field, so they stay in step if it changes.
     */
    protected int SQL_IN_BATCH_SIZE = 20;
    /**
     * Table used by most queries here; getAllNids reads Index_Table_Name and getAllDids a literal
     * name, so changing this field alone does not move those two.
     */
    private String tablename = "ai_zindex_user";
    /**
     * Number of inserts between commits in the bulk insert methods.
     */
    protected static final int NUM_LOOP_MAX = 1024;

    /**
     * 根据用户序号获取用户对应的字典序号列表
     *
     * @param nid
     * @return 出现异常时, 将返回空集合HashSet<Integer>()
     */
    public Collection<Integer> getDidByNid(int nid) {
        // The connection is released by try-with-resources; on SQLException the trace is printed
        // and an empty set returned, so callers cannot tell a failure from a nid with no dids.
        try (IConn conn = new Conn()) {
            return getDidByNid(nid, conn);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        return new HashSet<>();
    }

    /**
     * Runs on the caller's connection and leaves it open; SQLException propagates after the
     * statement and result set are closed.
     */
    public Collection<Integer> getDidByNid(int nid, IConn conn) throws SQLException {
        Collection<Integer> result = new HashSet<Integer>();
        ResultSet rs = null;
        PreparedStatement ps = null;
        String sql = String.format("SELECT DISTINCT did FROM %s WHERE nid = ?", tablename);
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, nid);
            rs = ps.executeQuery();
            while (rs.next()) {
                result.add(rs.getInt(1));
            }
            return result;
        }
        finally {
            closeConnection(rs, ps);
        }
    }

    /**
     * 获取应用指定字典数据的所有用户, 数据格式: 字典序号 -> Map(用户序号 -> 用户权重)
     *
     * @param didSet
     * @return
     */
    public Map<Integer, Map<Integer, Double>> getNidByDid(Collection<Integer> didSet) {
        // The connection from getCurrentConn is closed in finally whether or not the query worked;
        // on failure the empty map created here is returned.
        IConn conn = getCurrentConn();
        Map<Integer, Map<Integer, Double>> nidSet = new HashMap<>();
        try {
            nidSet = getNidByDid(didSet, conn);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        finally {
            closeConnection(conn);
        }
        return nidSet;
    }

    /**
     * 获取应用指定字典数据的所有用户, 数据格式: 字典序号 -> Map(用户序号 -> 用户权重)
     *
     * @param didSet
     * @param conn
     * @return
     * @throws SQLException
     */
    public Map<Integer, Map<Integer, Double>> getNidByDid(Collection<Integer> didSet, IConn conn) throws SQLException {
        Map<Integer, Map<Integer, Double>> nidSet = new HashMap<>();
        // Without this return, zero ids would still give one batch, since (0 - 1) / 20 + 1 is 1 in
        // integer division, and a query made only of padding values would run.
        if (didSet.size() == 0) {
            return nidSet;
        }
        // 构造SQL语句
        StringBuilder sql = new StringBuilder();
        // The IN list always holds exactly SQL_IN_BATCH_SIZE placeholders, for 20 that is nineteen
        // "?, " then "?)", so one prepared statement serves every batch.
        sql.append("select distinct nid, did, weight from ").append(tablename).append(" where did in (");
        for (int j = 0; j < SQL_IN_BATCH_SIZE - 1; j++) {
            sql.append("?, ");
        }
        sql.append("?)");

        List<Integer> IDs = new ArrayList<>(didSet);
        // Ceiling division: 45 ids with batch size 20 give 44 / 20 + 1 = 3 batches, while exactly
        // 40 ids give 39 / 20 + 1 = 2.
        int times = (IDs.size() - 1) / SQL_IN_BATCH_SIZE + 1;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(sql.toString());
            for (int i = 0, index = 0; i < times; i++) {
                for (int j = 1; j <= SQL_IN_BATCH_SIZE; j++) {
                    // index runs across all batches; once the ids are used up the remaining slots
                    // are bound to -j, e.g. with 45 ids the third batch binds ids 41 to 45 at
                    // positions 1 to 5 and -6 to -20 at positions 6 to 20.
                    ps.setInt(j, index < IDs.size() ? IDs.get(index) : -j);
                    index++;
                }
                rs = ps.executeQuery();
                while (rs.next()) {
                    int nid = rs.getInt(1);
                    int did = rs.getInt(2);
                    double weight = rs.getDouble(3);
                    // Rows are grouped per did; if two rows share a did and nid but differ in
                    // weight, the one read last replaces the earlier weight.
                    if (!nidSet.containsKey(did)) {
                        nidSet.put(did, new HashMap<>());
                    }
                    nidSet.get(did).put(nid, weight);
                }
                // Each batch's result set is closed before the next executeQuery on the same
                // statement.
                if (rs != null)
                    rs.close();
            }
            if (ps != null)
                ps.close();
            return nidSet;
        }
        catch (SQLException e) {
            e.printStackTrace();
            // Printed and rethrown, so callers of this overload still see the failure.
            throw e;
        }
        finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * Same fallback as getDidByNid(int): its own connection, printed exception, empty set on
     * failure.
     */
    public Collection<Pair<Integer, Double>> getNidByDid(int did) {
        try (IConn conn = new Conn()) {
            return getNidByDid(did, conn);
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        return new HashSet<>();
    }

    public Collection<Pair<Integer, Double>> getNidByDid(int did, IConn conn) throws SQLException {
        Collection<Pair<Integer, Double>> result = new HashSet<>();
        ResultSet rs = null;
        PreparedStatement ps = null;
        String sql = String.format("SELECT DISTINCT nid, weight FROM %s WHERE did = ?", tablename);
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, did);
            rs = ps.executeQuery();
            while (rs.next()) {
                // ImmutablePair compares by value, so the HashSet merges identical (nid, weight)
                // pairs, while one nid with two weights stays as two entries.
                Pair<Integer, Double> pair = new ImmutablePair<>(rs.getInt(1), rs.getDouble(2));
                result.add(pair);
            }
            return result;
        }
        finally {
            closeConnection(rs, ps);
        }
    }

    public boolean addDictIndex(int uid, int did) {
        boolean flag = false;
        IConn conn = getCurrentConn();
        PreparedStatement ps = null;
        // insert ignore turns a repeated (nid, did) pair into zero affected rows, so flag is false
        // for duplicates; weight is not set by this insert.
        String sql = new StringBuilder("insert ignore ").append(tablename).append("(nid, did) values (?, ?)").toString();
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, uid);
            ps.setInt(2, did);
            flag = ps.executeUpdate() > 0;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Closes both the statement and the connection taken from getCurrentConn.
            closeConnection(ps, conn);
        }
        return flag;
    }

    public int addDictIndexs(int uid, Iterable<Integer> dids) {
        int result = 0;
        IConn conn = getCurrentConn();
        PreparedStatement ps = null;
        int count = 0;
        String sql = new StringBuilder("insert ignore ").append(tablename).append("(nid, did) values (?, ?)").toString();
        try {
            // Auto-commit is switched off so the inserts are grouped into transactions of
            // NUM_LOOP_MAX rows.
            conn.setAutoCommit(false);
            ps = conn.prepareStatement(sql);
            for (Integer did : dids) {
                ps.setInt(1, uid);
                ps.setInt(2, did);
                // Adds 1 for each newly inserted pair and 0 for each ignored duplicate, so the
                // total counts only new links.
                result += ps.executeUpdate();

                // With 2500 dids, commits happen after the 1024th and 2048th insert, and the
                // remaining 452 rows are committed after the loop.
                if (++count >= NUM_LOOP_MAX) {
                    conn.commit();
                    count = 0;
                }
            }
            conn.commit();

        }
        catch (Exception e) {
            // On failure the count reached so far is returned; groups already committed stay in
            // the table.
            e.printStackTrace();
        }
        finally {
            closeConnection(ps, conn);
        }
        return result;
    }

    /**
     * Same insert as the two-argument form, but on the caller's connection, which stays open;
     * errors are printed and reported as false.
     */
    public boolean addDictIndex(int uid, int did, IConn conn) {
        boolean flag = false;
        PreparedStatement ps = null;
        String sql = new StringBuilder("insert ignore ").append(tablename).append("(nid, did) values (?, ?)").toString();
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, uid);
            ps.setInt(2, did);
            flag = ps.executeUpdate() > 0;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            closeConnection(ps);
        }
        return flag;
    }

    /**
     * Does not change auto-commit and has no commit after the loop: each full group of
     * NUM_LOOP_MAX inserts is committed here, and rows after the last full group depend on the
     * caller's commit or on auto-commit.
     */
    public int addDictIndexes(int uid, Iterable<Integer> dids, IConn conn) throws SQLException {
        int result = 0;
        PreparedStatement ps = null;
        int count = 0;
        String sql = new StringBuilder("insert ignore ").append(tablename).append("(nid, did) values (?, ?)").toString();
        try {
            ps = conn.prepareStatement(sql);
            for (Integer did : dids) {
                ps.setInt(1, uid);
                ps.setInt(2, did);
                result += ps.executeUpdate();

                if (++count >= NUM_LOOP_MAX) {
                    conn.commit();
                    count = 0;
                }
            }
        }
        finally {
            closeConnection(ps);
        }
        return result;
    }

    /**
     * 根据用户ID删除对应的字典索引
     *
     * @param uids
     * @return
     */
    public boolean deleteByUID(List<Integer> uids) {
        boolean flag = false;
        StringBuilder subIDs = new StringBuilder();
        // Joins the ids with commas and no trailing comma, e.g. [4, 9, 12] becomes 4,9,12.
        for (int i = 0; i < uids.size(); i++) {
            if (i == uids.size() - 1)
                subIDs.append(uids.get(i));
            else
                subIDs.append(uids.get(i) + ",");
        }
        // An empty list leaves the string empty, so no delete is sent and false is returned.
        if (subIDs.toString().equals(""))
            return flag;
        String sql = new StringBuilder("delete from ").append(tablename).append(" where nid in (").append(subIDs.toString()).append(")").toString();
        IConn conn = getCurrentConn();
        try {
            // True when at least one row was removed for any of the given nids.
            flag = conn.executeUpdate(sql) > 0;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            closeConnection(conn);
        }
        return flag;
    }

    /**
     * Removes every link of one nid on the caller's connection and returns the affected row count;
     * exceptions propagate once the statement is closed.
     */
    public int delete(int uid, IConn conn) throws SQLException {
        int result = -1;
        String sql = new StringBuilder("delete from ").append(tablename).append(" where nid = ?").toString();
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            ps.setInt(1, uid);
            result = ps.executeUpdate();
        }
        finally {
            ps.close();
        }
        return result;
    }

    /**
     * 根据字典ID删除对应的字典索引，
     *
     * @param did
     * @return
     */
    public int deleteByDid(int did, IConn conn) throws SQLException {
        // Returns the number of rows removed for the did, 0 when it had none; SQLException
        // propagates to the caller.
        int result = -1;

        PreparedStatement ps = null;
        String sql = new StringBuilder("delete from ").append(tablename).append(" WHERE did=?").toString();
        ps = conn.prepareStatement(sql);
        try {
            ps.setInt(1, did);
            result = ps.executeUpdate();
        }
        finally {
            closeConnection(ps);
        }
        return result;
    }

    /**
     * 判断字典是否存在，存在返回true,否则返回false
     *
     * @param did
     * @return
     */
    public boolean checkIsExisted(int did) {
        // The inner overload catches every exception, so nothing escapes this call and a failed
        // query reads as false.
        try (IConn conn = new Conn()) {
            return checkIsExisted(did, conn);
        }
    }

    /**
     * 判断字典是否存在，存在返回true,否则返回false
     *
     * @param did
     * @param conn
     * @return
     */
    public boolean checkIsExisted(int did, IConn conn) {
        boolean result = false;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // EXISTS gives one row holding 1 or 0, so result becomes true only for 1.
        String sql = new StringBuilder("SELECT EXISTS(SELECT * FROM ").append(tablename).append(" WHERE did=?)").toString();
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, did);
            rs = ps.executeQuery();
            while (rs.next()) {
                if (rs.getInt(1) == 1) {
                    result = true;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            closeConnection(rs, ps);
        }
        return result;
    }

    /**
     * 判断用户与字典的索引是否存在，存在返回true,否则返回false
     *
     * @param uid
     * @param did
     * @return
     */
    public boolean checkIsExisted(int uid, int did, IConn conn) {
        boolean result = false;
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Same check narrowed to one (nid, did) pair; updateOrAddDictIndexWeight uses it to choose
        // between update and insert.
        String sql = new StringBuilder("SELECT EXISTS(SELECT * FROM ").append(tablename).append(" WHERE  nid = ? AND did = ?)").toString();
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, uid);
            ps.setInt(2, did);

            rs = ps.executeQuery();

            while (rs.next()) {
                if (rs.getInt(1) == 1) {
                    result = true;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            closeConnection(rs, ps);
        }
        return result;
    }

    public boolean addDictIndex(int uid, int did, double weight, IConn conn) {
        boolean flag = false;
        PreparedStatement ps = null;
        // Plain insert that also sets weight; if the database rejects the row the error is printed
        // and false returned.
        String sql = new StringBuilder("insert ").append(tablename).append("(nid, did, weight) values (?, ?, ?)").toString();
        try {
            ps = conn.prepareStatement(sql);
            ps.setInt(1, uid);
            ps.setInt(2, did);
            ps.setDouble(3, weight);
            flag = ps.executeUpdate() > 0;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            closeConnection(ps);
        }
        return flag;
    }

    public boolean updateDictIndexWeight(int uid, int did, double weight, IConn conn) {
        boolean flag = false;
        PreparedStatement ps = null;
        String sql = new StringBuilder("update ").append(tablename).append(" set weight = ? where nid = ? and did = ?").toString();
        try {
            ps = conn.prepareStatement(sql);
            ps.setDouble(1, weight);
            ps.setInt(2, uid);
            ps.setInt(3, did);
            // False when executeUpdate reports no affected rows, for example when no row matches
            // the pair.
            flag = ps.executeUpdate() > 0;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            closeConnection(ps);
        }
        return flag;
    }

    /**
     * 更新或者添加用户权重
     *
     * @param uid
     * @param did
     * @param weight
     * @return
     */
    public boolean updateOrAddDictIndexWeight(Integer uid, Integer did, Double weight) {
        // One fresh Conn is shared by the existence check and the write that follows, and is
        // closed after the write.
        IConn conn = new Conn();
        boolean result = false;
        // An existing pair has its weight overwritten, a new pair is inserted: calling with (3, 8,
        // 0.5) on an empty table inserts, and a second call with 0.7 updates the weight to 0.7.
        if (checkIsExisted(uid, did, conn)) {
            result = updateDictIndexWeight(uid, did, weight, conn);
        }
        else {
            result = addDictIndex(uid, did, weight, conn);
        }
        closeConnection(conn);
        return result;
    }

    /**
     * 遍历表中所有的用户
     *
     * @return
     */
    public List<Integer> getAllNids() {
        IConn conn = getCurrentConn();
        List<Integer> uids = new ArrayList<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Reads the table named by Index_Table_Name rather than the tablename field.
        String sql = "select distinct(nid) from " + DictZindex.Index_Table_Name;
        try {
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                uids.add(rs.getInt(1));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            closeConnection(rs, ps, conn);
        }
        return uids;
    }

    /**
     * 遍历表中所有的字典
     *
     * @return
     */
    public List<Integer> getAllDids() {
        IConn conn = getCurrentConn();
        List<Integer> dids = new ArrayList<Integer>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        // The table name is written out here instead of read from tablename.
        String sql = "select distinct(did) from ai_zindex_user";
        try {
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                dids.add(rs.getInt(1));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            closeConnection(rs, ps, conn);
        }
        return dids;
    }

    public Map<Integer, Map<Integer, Double>> getAllDidNids() {
        Map<Integer, Map<Integer, Double>> mappingSet = new HashMap<>();
        IConn conn = getCurrentConn();
        PreparedStatement ps = null;
        ResultSet rs = null;
        // No DISTINCT, so repeated (nid, did) rows all reach the loop below.
        String sql = new StringBuilder("select nid, did, weight from ").append(tablename).toString();
        try {
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                int nid = rs.getInt(1);
                int did = rs.getInt(2);
                double weight = rs.getDouble(3);
                if (!mappingSet.containsKey(did)) {
                    mappingSet.put(did, new HashMap<>());
                }
                Map<Integer, Double> nidSet = mappingSet.get(did);
                // Repeated (nid, did) rows are summed: rows (7, 3, 0.5) and (7, 3, 0.25) leave {3:
                // {7: 0.75}}.
                if (!nidSet.containsKey(nid)) {
                    nidSet.put(nid, weight);
                }
                else {
                    double value = nidSet.get(nid);
                    nidSet.put(nid, weight + value);
                }
            }
            if (rs != null)
                rs.close();
            if (ps != null)
                ps.close();
            return mappingSet;
        }
        catch (SQLException e) {
            // On SQLException the map filled so far is returned by the last return.
            e.printStackTrace();
        }
        finally {
            closeConnection(rs, ps, conn);
        }
        return mappingSet;
    }

    /**
     * Returns one (nid, did, weight) triple per table row, duplicates kept; on error whatever was
     * read before it.
     */
    public Collection<Triple<Integer, Integer, Double>> getAllMappings() {
        List<Triple<Integer, Integer, Double>> result = new ArrayList<>();
        IConn conn = getCurrentConn();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = new StringBuilder("select nid, did, weight from ").append(tablename).toString();
        try {
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                int nid = rs.getInt(1);
                int did = rs.getInt(2);
                double weight = rs.getDouble(3);
                result.add(new ImmutableTriple<>(nid, did, weight));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            closeConnection(rs, ps, conn);
        }
        return result;
    }

    @Override
    public int getMaxIndex() {
        // Always 0 for this index.
        return 0;
    }

}
