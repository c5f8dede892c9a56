/*
 * Tests UniDict on MariaDB tables that are recreated before each test. Entries are added through
 * the shared conn with type 7. Dids start at 1 and rise by one with each successful add, so the
 * tests refer to entries by their insertion order.
 */
package ai.index.unindex.impl;

import ai.index.DatabaseTest;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UniDictTest extends DatabaseTest {

	private final UniDict dict = new UniDict();

	/**
	 * The entry's did is passed as 0 and the did that addDict assigns is returned.
	 */
	private int add(int subIdx, int idInTable, String plainText, String comment) {
		UniDictEntry entry = new UniDictEntry(0, subIdx, idInTable);
		entry.setPlainText(plainText);
		entry.setType(7);
		entry.setComment(comment);
		return dict.addDict(entry, conn);
	}

	@Test
	void addTakesTheNextDid() throws Exception {
		UniDictEntry entry = new UniDictEntry(0, 1, 5);
		entry.setPlainText("red apple");
		entry.setComment("fruit");
		// On an empty table the first did is 1, and it is also written back into the entry.
		assertEquals(1, dict.addDict(entry));
		assertEquals(1, entry.getDid());
		assertEquals(2, add(1, 6, "green pear", null));
		assertEquals("red apple", dict.getPlainText(1, conn));
		assertEquals("fruit", dict.getComments(1, conn));
		// A 70000-character text is rejected with -1 and takes no did, so only dids 1 and 2 exist
		// afterwards.
		assertEquals(-1, add(1, 7, "x".repeat(70000), null));
		assertEquals(List.of(1, 2), dict.getAllDids());
	}

	@Test
	void delete() throws Exception {
		add(1, 5, "red apple", null);
		add(1, 6, "green pear", null);
		add(2, 5, "blue plum", null);
		// Rows are addressed by (subIdx, idInTable): the first delete removes one row and the
		// repeat removes none.
		assertEquals(1, dict.deleteDict(1, 5, conn));
		assertEquals(0, dict.deleteDict(1, 5, conn));
		// Removes every row of table 2, which leaves only did 2 at the end.
		assertTrue(dict.deleteDataByTableID(2));
		assertFalse(dict.deleteDataByTableID(2));
		assertEquals(List.of(2), dict.getAllDids());
	}

	@Test
	void update() throws Exception {
		add(1, 5, "red apple", "fruit");
		add(1, 6, "green pear", "fruit");
		// Changes type, plain text and comment of did 1 in one call.
		dict.updateDescriptiveInfo(1, 3, "yellow apple", "ripe", conn);
		assertEquals(1, dict.updateDictComment(2, "hard", conn));
		// An unknown did changes no rows and returns 0.
		assertEquals(0, dict.updateDictComment(9, "none", conn));
		UniDictEntry entry = dict.lookupByDid(List.of(1), conn).get(1);
		assertEquals("yellow apple", entry.getPlainText());
		assertEquals(3, entry.getType());
		// Keyed by comment text, with the did as the value.
		assertEquals(Map.of("ripe", 1, "hard", 2), dict.getComments(List.of(1, 2), conn));
	}

	@Test
	void lookUpEntries() throws Exception {
		add(1, 5, "red apple", null);
		add(1, 6, "green pear", null);
		add(2, 5, "blue plum", null);
		// The duplicate did 3 gives one entry, because the map is keyed by did.
		Map<Integer, UniDictEntry> byDid = dict.lookupByDid(List.of(1, 3, 3), conn);
		assertEquals(Set.of(1, 3), byDid.keySet());
		assertEquals(2, byDid.get(3).getSubIdx());
		assertEquals(5, byDid.get(3).getIdInTable());
		assertEquals("blue plum", byDid.get(3).getPlainText());
		assertEquals(7, byDid.get(3).getType());
		// Keyed by subIdx and then by did. Table 4 has no rows but still appears, with an empty
		// map.
		Map<Integer, Map<Integer, UniDictEntry>> bySubIdx = dict.lookupBySubIdx(List.of(1, 4), conn);
		assertEquals(Set.of(1, 2), bySubIdx.get(1).keySet());
		assertEquals(6, bySubIdx.get(1).get(2).getIdInTable());
		assertTrue(bySubIdx.get(4).isEmpty());
	}

	@Test
	void fullTextLookupKeepsOneDidPerText() {
		add(2, 5, "red apple", null);
		add(1, 9, "red apple", null);
		add(1, 6, "green pear", null);
		add(1, 7, "blue plum", null);
		// Any word of the query may match. The result is keyed by text, so the two "red apple"
		// entries collapse to one, and the test expects did 2.
		assertEquals(Map.of("red apple", 2, "green pear", 3), dict.lookupByPlainText("apple pear"));
		// Spaces around the query word don't affect the match.
		assertEquals(Map.of("blue plum", 4), dict.lookupByPlainText(" plum ", conn));
	}

	@Test
	void exactMatchNeedsTheWholeText() {
		add(1, 5, "red apple", null);
		add(1, 6, "red apple pie", null);
		assertEquals(2, dict.exactMatchByPlainText("red apple pie", conn));
		// "apple" appears inside both texts but equals neither of them, so the result is -1.
		assertEquals(-1, dict.exactMatchByPlainText("apple", conn));
	}

	@Test
	void fuzzyMatchScoresTheHits() {
		add(1, 5, "red apple", null);
		add(1, 6, "apple apple pie", null);
		add(1, 7, "green pear", null);
		Map<Integer, Double> hits = dict.matchHitByPlainTextFuzzy("apple");
		assertEquals(Set.of(1, 2), hits.keySet());
		// Did 2 contains "apple" twice and is expected to score higher than did 1. Did 3 has no
		// hit and is left out.
		assertTrue(hits.get(2) > hits.get(1) && hits.get(1) > 0);
	}

	@Test
	void substringMatchTakesWildcardsLiterally() {
		add(1, 5, "save 50%_off now", null);
		add(1, 6, "save 5000_off now", null);
		add(1, 7, "save 50%Xoff now", null);
		add(1, 8, "wow!", null);
		// With % or _ taken as wildcards, did 2 or did 3 would also match. Taken literally, only
		// did 1 does.
		assertEquals(Set.of(1), dict.matchHitByPlainTextSubstring("50%_off"));
		assertEquals(Set.of(4), dict.matchHitByPlainTextSubstring("w!"));
		assertEquals(Set.of(1, 2, 3), dict.matchHitByPlainTextSubstring("save"));
	}

	@Test
	void sourceRowsAndDids() {
		add(1, 5, "red apple", null);
		add(1, 6, "green pear", null);
		add(2, 5, "blue plum", null);
		// Maps (subIdx, idInTable) to a did, with -1 when no row matches. With only a subIdx it
		// returns idInTable to did.
		assertEquals(3, dict.getUid(2, 5));
		assertEquals(2, dict.getUid(1, 6, conn));
		assertEquals(-1, dict.getUid(3, 5, conn));
		assertEquals(Map.of(5, 1, 6, 2), dict.getUid(1, conn));
		// Ids that have no row in table 1 map to -1.
		assertEquals(Map.of(5, 1, 6, 2, 7, -1), dict.translateAsDid(List.of(5, 6, 7), 1));
		// Goes the other way, from did 3 to its {subIdx, idInTable}.
		assertArrayEquals(new int[] {2, 5}, UniDict.getSubID(3, conn));
	}

	@Test
	void textsAndComments() throws Exception {
		add(1, 5, "red apple", "fruit");
		add(1, 6, "green pear", "tree");
		add(1, 7, "blue plum", null);
		assertEquals("red apple", dict.getPlainText(1));
		assertEquals("green pear", dict.getPlainText(2, conn));
		assertNull(dict.getPlainText(9, conn));
		// Keyed by plain text, with the did as the value.
		assertEquals(Map.of("red apple", 1, "blue plum", 3), dict.getPlainText(List.of(1, 3), conn));
		assertEquals("tree", dict.getComments(2, conn));
		// An entry added with a null comment gives back null.
		assertNull(dict.getComments(3, conn));
		assertEquals(Map.of("fruit", 1, "tree", 2), dict.getComments(List.of(1, 2), conn));
	}

	@Test
	void highestDidAndAllDids() {
		assertEquals(0, dict.getMaxIndex());
		add(1, 5, "red apple", null);
		add(1, 6, "green pear", null);
		assertEquals(2, dict.getMaxIndex());
		assertEquals(2, dict.getMaxIndex(conn));
		assertEquals(Set.of(1, 2), Set.copyOf(dict.getAllDids()));
		// saveToIndex returns 0 both with and without a conn.
		assertEquals(0, dict.saveToIndex());
		assertEquals(0, dict.saveToIndex(conn));
	}
}
