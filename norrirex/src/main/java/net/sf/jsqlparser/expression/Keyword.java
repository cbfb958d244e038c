package net.sf.jsqlparser.expression;

import net.sf.jsqlparser.util.deparser.ExpressionDeParser;

/**
 * Text rendered as it is, such as a keyword or a pre-rendered function argument. This project's
 * own addition to the parser's expressions.
 */
public class Keyword implements Expression {

	private final String text;

	public Keyword(String text) {
		this.text = text;
	}

	/**
	 * The deparser has no visit method for this class, so the text goes straight into its buffer.
	 * Other visitors see nothing.
	 */
	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		if (expressionVisitor instanceof ExpressionDeParser) {
			((ExpressionDeParser) expressionVisitor).getBuffer().append(text);
		}
	}

	@Override
	public String toString() {
		return text;
	}
}
