/*
 * Kinds of model element, each with a display literal next to its constant name.
 * PackageInitializer copies both into the EMF ElementKind enum in declaration order.
 */
package de.vw.exam.server.data.design.po.types;

/**
 * Kind of a model element.
 */
public enum XmElementKind {
	TEST_CASE("TestCase"),
	SEQUENCE("Sequence"),
	LIBRARY("Library"),
	OPERATION("Operation");

	private final String literal;

	private XmElementKind(String literal) {
		this.literal = literal;
	}

	public String getName() {
		return name();
	}

	public String getLiteral() {
		return literal;
	}
}
