package ai.index.unindex.impl;

/**
 * One entry of the dictionary: its did, the table it comes from (subIdx) and its id there
 * (idInTable), with its plain text, type and comment.
 */
public class UniDictEntry {

	private int did;
	private int subIdx;
	private int idInTable;
	private String plainText;
	private int type;
	private String comment;

	public UniDictEntry() {
	}

	public UniDictEntry(int did, int subIdx, int idInTable) {
		this.did = did;
		this.subIdx = subIdx;
		this.idInTable = idInTable;
	}

	public int getDid() {
		return did;
	}

	public void setDid(int did) {
		this.did = did;
	}

	public int getSubIdx() {
		return subIdx;
	}

	public int getIdInTable() {
		return idInTable;
	}

	public void setIdInTable(int idInTable) {
		this.idInTable = idInTable;
	}

	public String getPlainText() {
		return plainText;
	}

	public void setPlainText(String plainText) {
		this.plainText = plainText;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
