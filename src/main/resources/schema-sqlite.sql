-- UniDict's table for SQLite, with the FTS5 table that lookupByPlainText searches.

CREATE TABLE IF NOT EXISTS ai_unindex_dict (
    did INTEGER NOT NULL PRIMARY KEY,
    sub_dict_table_index INTEGER NOT NULL,
    sub_id_in_table INTEGER NOT NULL,
    plain_text TEXT,
    type INTEGER,
    comments TEXT
);

CREATE VIRTUAL TABLE IF NOT EXISTS ai_unindex_dict_fts USING fts5(id UNINDEXED, plain_text);

-- The triggers keep ai_unindex_dict_fts in step with ai_unindex_dict.
CREATE TRIGGER IF NOT EXISTS ai_unindex_dict_fts_insert AFTER INSERT ON ai_unindex_dict BEGIN
    INSERT INTO ai_unindex_dict_fts(id, plain_text) VALUES (new.did, new.plain_text);
END;

CREATE TRIGGER IF NOT EXISTS ai_unindex_dict_fts_update AFTER UPDATE ON ai_unindex_dict BEGIN
    UPDATE ai_unindex_dict_fts SET id = new.did, plain_text = new.plain_text WHERE id = old.did;
END;

CREATE TRIGGER IF NOT EXISTS ai_unindex_dict_fts_delete AFTER DELETE ON ai_unindex_dict BEGIN
    DELETE FROM ai_unindex_dict_fts WHERE id = old.did;
END;
