package de.vw.exam.server.data.design.po.types;

/**
 * Kind of change recorded by a ChangeLogEntry.
 */
public enum XmChangeKind {
	CREATE("Create"),
	MODIFY("Modify"),
	DELETE("Delete");

	private final String literal;

	private XmChangeKind(String literal) {
		this.literal = literal;
	}

	public String getLiteral() {
		return literal;
	}
}
