/*
 * Runs the project's custom constraints through the default Bean Validation validator and checks
 * which fields fail and with what messages. DecimalMin compares with its bound inclusively or
 * exclusively and lets null pass. A bound that is not a number fails once validation runs.
 * EmailList needs every comma-separated address to be valid. NotDecimalNull and OptionalNull
 * reject only null.
 */
package com.minelia.core.validator;

import com.minelia.core.annotation.constraints.DecimalMin;
import com.minelia.core.annotation.constraints.EmailList;
import com.minelia.core.annotation.constraints.NotDecimalNull;
import com.minelia.core.annotation.constraints.OptionalNull;

import java.math.BigDecimal;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.Validation;
import javax.validation.ValidationException;
import javax.validation.Validator;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConstraintValidatorsTest {

    private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

    static class Amounts {
        @DecimalMin("1.00")
        BigDecimal inclusive;
        @DecimalMin(value = "1.00", inclusive = false)
        BigDecimal exclusive;

        Amounts(String inclusive, String exclusive) {
            // A null string leaves the field null, so the tests can check how the constraints
            // treat a missing value.
            this.inclusive = inclusive == null ? null : new BigDecimal(inclusive);
            this.exclusive = exclusive == null ? null : new BigDecimal(exclusive);
        }
    }

    static class BadBound {
        @DecimalMin("one")
        BigDecimal amount;
    }

    static class Recipients {
        @EmailList
        String to;
    }

    static class Required {
        @NotDecimalNull
        BigDecimal amount;
        @OptionalNull
        Object value;
    }

    /** The names of the fields that fail. */
    private static Set<String> failing(Object bean) {
        return VALIDATOR.validate(bean).stream().map(v -> v.getPropertyPath().toString())
                .collect(Collectors.toSet());
    }

    @Test
    void decimalMinComparesWithItsBound() {
        // 0.99 is below 1.00, so both the inclusive and the exclusive bound fail.
        assertEquals(Set.of("inclusive", "exclusive"), failing(new Amounts("0.99", "0.99")));
        // compareTo ignores scale: 1.0 is at the bound 1.00
        assertEquals(Set.of("exclusive"), failing(new Amounts("1.0", "1.0")));
        // A null amount passes DecimalMin, and 1.01 is above the exclusive bound.
        assertEquals(Set.of(), failing(new Amounts(null, "1.01")));
    }

    @Test
    void decimalMinMessageNamesTheBound() {
        Set<String> messages = VALIDATOR.validate(new Amounts("0", "0")).stream()
                .map(v -> v.getPropertyPath() + " " + v.getMessage()).collect(Collectors.toSet());
        // The message gives the bound as written in the annotation, 1.00, and uses the strict
        // wording when inclusive is false.
        assertEquals(Set.of("inclusive must be greater than or equal to 1.00", "exclusive must be greater than 1.00"), messages);
    }

    @Test
    void decimalMinBoundThatIsNotANumberFailsAtInitialisation() {
        // The bound "one" only surfaces when validate runs, and it comes as a ValidationException.
        ValidationException e = assertThrows(ValidationException.class, () -> VALIDATOR.validate(new BadBound()));
        String messages = "";
        // The HV000016 text may sit on any cause in the chain, so every message down to the root
        // is collected.
        for (Throwable t = e; t != null; t = t.getCause()) {
            messages += t.getMessage() + "\n";
        }
        assertTrue(messages.contains("HV000016: one does not represent a valid BigDecimal format."), messages);
    }

    @Test
    void emailListNeedsEveryEntryValid() {
        Recipients recipients = new Recipients();
        // Addresses are separated by commas, and a space after a comma is accepted.
        recipients.to = "a@example.com, b.c@example.org";
        assertEquals(Set.of(), failing(recipients));
        recipients.to = "a@example.com,not-an-address";
        assertEquals(Set.of("to"), failing(recipients));
        // An empty string counts as a valid list.
        recipients.to = "";
        assertEquals(Set.of(), failing(recipients));
    }

    @Test
    void notDecimalNullAndOptionalNullRejectOnlyNull() {
        Required required = new Required();
        assertEquals(Set.of("amount", "value"), failing(required));
        required.amount = BigDecimal.ZERO;
        // Zero and an empty string are not null, so both pass.
        required.value = "";
        assertEquals(Set.of(), failing(required));
    }
}
