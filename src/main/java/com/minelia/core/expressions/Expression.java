package com.minelia.core.expressions;

import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * A compiled expression, parsed by Spring's expression language.
 */
public class Expression {

    private static final ExpressionParser PARSER = new SpelExpressionParser();

    private final org.springframework.expression.Expression expression;

    private Expression(org.springframework.expression.Expression expression) {
        this.expression = expression;
    }

    /**
     * @throws org.springframework.expression.ParseException when the text does not parse
     */
    public static Expression compile(String text) {
        return new Expression(PARSER.parseExpression(text));
    }

    @Override
    public String toString() {
        return expression.getExpressionString();
    }
}
