/*
 * Tests DictZindex on MariaDB tables that DatabaseTest recreates before each test. Links are
 * written through the test's shared conn and then read back through both overloads, one taking
 * that conn and one without it. The index is a subclass that records each connection it opens for
 * itself, so a test can check afterwards that those connections were closed.
 */
package ai.index;

import ai.dao.IConn;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DictZindexTest extends DatabaseTest {

    /**
     * Filled only when an index method is called without a conn and opens its own.
     */
    private final List<IConn> opened = new ArrayList<>();

    /** Keeps each connection that the index opens for itself. */
    private final DictZindex index = new DictZindex() {
        // Still returns a real connection from the base class, so the index behaves as before and
        // the test only keeps a reference.
        @Override
        protected IConn getCurrentConn() {
            IConn own = super.getCurrentConn();
            opened.add(own);
            return own;
        }
    };

    private void link(int nid, int did, double weight) {
        // Fails the test unless a new link was made, so it is only used for pairs that aren't
        // linked yet.
        assertTrue(index.addDictIndex(nid, did, weight, conn));
    }

    private void assertOwnConnectionsClosed() {
        // A closed JDBC connection throws SQLException on prepareStatement, so this passes only if
        // every connection the index opened has been closed.
        for (IConn own : opened)
            assertThrows(SQLException.class, () -> own.prepareStatement("select 1"));
    }

    @Test
    void didsOfAUser() throws Exception {
        link(1, 10, 1);
        link(1, 11, 1);
        link(2, 12, 1);
        // Compared as sets because the tests never rely on the order of the rows.
        assertEquals(Set.of(10, 11), new HashSet<>(index.getDidByNid(1)));
        assertEquals(Set.of(12), new HashSet<>(index.getDidByNid(2, conn)));
    }

    @Test
    void usersOfADictionaryWithWeights() throws Exception {
        link(1, 10, 0.5);
        link(2, 10, 0.25);
        link(3, 11, 1);
        Set<Object> expected = Set.of(new ImmutablePair<>(1, 0.5), new ImmutablePair<>(2, 0.25));
        assertEquals(expected, new HashSet<>(index.getNidByDid(10)));
        assertEquals(expected, new HashSet<>(index.getNidByDid(10, conn)));
    }

    @Test
    void usersOfManyDictionariesAcrossBatchesAndOfNone() throws Exception {
        List<Integer> dids = new ArrayList<>();
        // Each did from 1 to 45 gets user did+100 with weight did/10.0, so did 1 maps to {101=0.1}
        // and did 45 to {145=4.5}.
        for (int did = 1; did <= 45; did++) {
            link(did + 100, did, did / 10.0);
            dids.add(did);
        }
        // Did 46 is linked but not asked for, so a result size of 45 shows that only the requested
        // dids come back.
        link(7, 46, 1);
        Map<Integer, Map<Integer, Double>> result = index.getNidByDid(dids);
        assertEquals(45, result.size());
        assertEquals(Map.of(101, 0.1), result.get(1));
        assertEquals(Map.of(145, 4.5), result.get(45));
        assertTrue(index.getNidByDid(Collections.emptyList(), conn).isEmpty());
    }

    @Test
    void addLinkIgnoresAnExistingPair() {
        // The first add of a pair returns true and any later add of it returns false, through
        // either overload.
        assertTrue(index.addDictIndex(1, 10));
        assertTrue(index.addDictIndex(1, 11, conn));
        assertFalse(index.addDictIndex(1, 10));
        assertFalse(index.addDictIndex(1, 11, conn));
        assertTrue(index.checkIsExisted(1, 10, conn));
        assertTrue(index.checkIsExisted(1, 11, conn));
    }

    @Test
    void addManyLinksCountsOnlyNewOnes() throws Exception {
        index.addDictIndex(1, 10);
        // Did 10 is already linked to user 1, so only 11 and 12 are counted and the result is 2.
        // The method is spelled addDictIndexs here and addDictIndexes in the next call.
        assertEquals(2, index.addDictIndexs(1, List.of(10, 11, 12)));
        assertEquals(3, index.addDictIndexes(2, List.of(10, 11, 12), conn));
        assertEquals(Set.of(10, 11, 12), new HashSet<>(index.getDidByNid(1)));
        assertEquals(Set.of(10, 11, 12), new HashSet<>(index.getDidByNid(2)));
    }

    @Test
    void weightsAreAddedThenUpdated() {
        // The first call adds the link and the second changes its weight. Both return true.
        assertTrue(index.updateOrAddDictIndexWeight(1, 10, 0.5));
        assertTrue(index.updateOrAddDictIndexWeight(1, 10, 0.75));
        assertFalse(index.addDictIndex(1, 10, 1.0, conn));
        assertTrue(index.updateDictIndexWeight(1, 10, 2.0, conn));
        // Updating a pair that doesn't exist returns false and adds nothing, so the final map
        // holds a single link with weight 2.0.
        assertFalse(index.updateDictIndexWeight(2, 10, 2.0, conn));
        assertEquals(Map.of(10, Map.of(1, 2.0)), index.getAllDidNids());
    }

    @Test
    void existence() {
        link(1, 10, 1);
        link(2, 11, 1);
        // With one int argument checkIsExisted looks up a did. With two it looks up the pair (nid,
        // did).
        assertTrue(index.checkIsExisted(10));
        assertTrue(index.checkIsExisted(11, conn));
        assertFalse(index.checkIsExisted(12, conn));
        assertTrue(index.checkIsExisted(2, 11, conn));
        assertFalse(index.checkIsExisted(1, 11, conn));
    }

    @Test
    void deleteLinks() throws Exception {
        // Users 1 to 4 each share did 10 and own did 20+nid, which gives 8 rows.
        for (int nid = 1; nid <= 4; nid++) {
            link(nid, 10, 1);
            link(nid, 20 + nid, 1);
        }
        assertFalse(index.deleteByUID(Collections.emptyList()));
        assertTrue(index.deleteByUID(List.of(1, 2)));
        // User 3 had two links, so 2 rows go, and a repeated delete finds none.
        assertEquals(2, index.delete(3, conn));
        assertEquals(0, index.delete(3, conn));
        // Users 1 to 3 are gone by now, so only user 4's row remains on did 10, and (4, 24) is the
        // last link left.
        assertEquals(1, index.deleteByDid(10, conn));
        assertEquals(List.of(4), index.getAllNids());
        assertEquals(List.of(24), index.getAllDids());
        assertOwnConnectionsClosed();
    }

    @Test
    void everything() {
        link(1, 10, 0.5);
        link(1, 11, 1);
        link(2, 10, 0.25);
        assertEquals(Set.of(1, 2), new HashSet<>(index.getAllNids()));
        assertEquals(Set.of(10, 11), new HashSet<>(index.getAllDids()));
        // Nested by did, then by nid, mapping to the weight.
        assertEquals(Map.of(10, Map.of(1, 0.5, 2, 0.25), 11, Map.of(1, 1.0)), index.getAllDidNids());
        assertEquals(Set.of(new ImmutableTriple<>(1, 10, 0.5), new ImmutableTriple<>(1, 11, 1.0), new ImmutableTriple<>(2, 10, 0.25)),
                new HashSet<>(index.getAllMappings()));
        assertEquals(0, index.getMaxIndex());
        assertOwnConnectionsClosed();
    }
}
