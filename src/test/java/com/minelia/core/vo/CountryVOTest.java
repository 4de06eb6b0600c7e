package com.minelia.core.vo;

import com.minelia.core.expressions.Expression;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CountryVOTest {

    @Test
    void normalisationTextCompilesIntoAnExpression() {
        CountryVO country = new CountryVO();
        country.setPostcodeNormalizationExpressionText("#postcode +");
        assertNull(country.getPostcodeNormalizationExpression());

        country.setPostcodeNormalizationExpressionText("#postcode.trim()");
        Expression expression = country.getPostcodeNormalizationExpression();
        assertEquals("#postcode.trim()", expression.toString());

        country.setPostcodeNormalizationExpressionText(" ");
        assertSame(expression, country.getPostcodeNormalizationExpression());
    }
}
