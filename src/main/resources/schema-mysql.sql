-- Tables of DictZindex and UniDict for MySQL or MariaDB.

CREATE TABLE IF NOT EXISTS ai_zindex_user (
    nid INT NOT NULL,
    did INT NOT NULL,
    weight DOUBLE,
    PRIMARY KEY (nid, did)
) ENGINE=InnoDB;

-- did is assigned by UniDict.addDict, not by the database.
CREATE TABLE IF NOT EXISTS ai_unindex_dict (
    did INT NOT NULL PRIMARY KEY,
    sub_dict_table_index INT NOT NULL,
    sub_id_in_table INT NOT NULL,
    plain_text TEXT,
    type INT,
    comments TEXT,
    FULLTEXT (plain_text)
) ENGINE=InnoDB;
