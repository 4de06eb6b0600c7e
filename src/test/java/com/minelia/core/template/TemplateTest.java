/*
 * Compiles template text that uses #set, $variables and the math and stringutils helpers, then
 * evaluates it against a parameter map. It also reads a #set variable back from the context and
 * checks that unparsable text fails at compile time.
 */
package com.minelia.core.template;

import com.minelia.core.exception.TemplateCompilationException;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TemplateTest {

    @Test
    void evaluatesWithParametersAndUtilities() throws TemplateCompilationException {
        // With price 10, $math.add gives 15, and $stringutils.upperCase("ada") gives "ADA".
        Template template = Template.compile("order", "#set($total = $math.add($price, 5))"
                + "Order $code for $stringutils.upperCase($name): $total");
        Map<String, Object> params = new HashMap<>();
        params.put("code", "SO-1");
        params.put("name", "ada");
        params.put("price", 10);

        assertEquals("Order SO-1 for ADA: 15", template.evaluate(params));
        // A #set variable stays readable through getObjectFromContext after evaluate; the Number
        // cast leaves its numeric type open.
        assertEquals(15, ((Number) template.getObjectFromContext("total")).intValue());
        // A blank name yields null rather than an exception.
        assertNull(template.getObjectFromContext(" "));
    }

    @Test
    void textThatDoesNotParseIsACompilationError() {
        // The unclosed #if fails in compile, before any evaluate.
        assertThrows(TemplateCompilationException.class, () -> Template.compile("broken", "#if($a) never closed"));
    }
}
