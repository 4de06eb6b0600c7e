/*
 * Tests ValidationContext. It checks that errors keep their order across addError and addErrors,
 * that getLastErrorDescription follows the latest error, and that warnings are recorded. It also
 * checks that an error added with a code alone takes the code's own message as its description.
 */
package com.minelia.core.api.validation;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ValidationContextTest {

    @Test
    void keepsErrorsAndWarningsInOrderAndGivesTheLastDescription() {
        ValidationContext context = new ValidationContext();
        assertFalse(context.hasErrors());
        assertNull(context.getLastErrorDescription());

        context.addError(ResponseCode.INVALID_FORMAT, "sku", "bad sku");
        context.addErrors(Arrays.asList(new WsError(ResponseCode.MISSING_REQUIRED_PARAMETERS, "no name")));
        // A null list must be accepted and must add nothing.
        context.addErrors(null);
        context.addError(ResponseCode.INVALID_FORMAT, "bad date", Collections.<String, Object>singletonMap("field", "date"));
        context.addWarning(ResponseCode.GENERIC_WARNING);
        context.addWarning(ResponseCode.GENERIC_WARNING, "stock is low");

        // Two addError calls plus the one entry from the non-null addErrors list make three;
        // warnings are not counted among the errors.
        assertEquals(3, context.getErrors().size());
        assertEquals("bad sku", context.getErrors().get(0).getDescription());
        assertEquals("no name", context.getErrors().get(1).getDescription());
        assertEquals("bad date", context.getLastErrorDescription());
        assertTrue(context.hasWarnings());
        // Index 1 is the second warning, the one given a description.
        assertTrue(context.getWarnings().get(1).toString().contains("stock is low"));
    }

    @Test
    void addErrorWithACodeAloneUsesTheCodesMessage() {
        ValidationContext context = new ValidationContext();
        context.addError(ResponseCode.SHELF_ADDED_TO_SUB_CYCLE_COUNT);
        assertEquals("Shelf is already added to another sub cycle count.", context.getLastErrorDescription());
    }
}
