package ai.index.unindex.impl;

import ai.index.DatabaseTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * lookupByPlainText through SQLite FTS. Surefire runs each test class in a JVM of its own, so these
 * settings are in place before AiGlobalDB and UniDict load.
 */
class UniDictSqliteTest {

	private static final Path DB_FILE = Path.of("target", "dict-test.db");

	static {
		System.setProperty("ai.db.type", "SQLite");
		System.setProperty("ai.db.url", "jdbc:sqlite:" + DB_FILE);
	}

	@Test
	void fullTextLookupOnSqlite() throws Exception {
		Files.deleteIfExists(DB_FILE);
		DatabaseTest.load("/schema-sqlite.sql");
		UniDict dict = new UniDict();
		for (String text : new String[] {"red apple", "green pear", "blue plum"}) {
			UniDictEntry entry = new UniDictEntry(0, 1, 5);
			entry.setPlainText(text);
			dict.addDict(entry);
		}
		assertEquals(Map.of("red apple", 1, "blue plum", 3), dict.lookupByPlainText(" apple  plum"));
	}
}
