package net.sf.jsqlparser.expression;

/**
 * Text rendered as it is, such as a keyword or a pre-rendered function argument. This project's
 * own addition to the parser's expressions.
 */
public class Keyword implements Expression {

	private final String text;

	public Keyword(String text) {
		this.text = text;
	}

	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		throw new UnsupportedOperationException("Not implemented until issue #4.");
	}

	@Override
	public String toString() {
		return text;
	}
}
