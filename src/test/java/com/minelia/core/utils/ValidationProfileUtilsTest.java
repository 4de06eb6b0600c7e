/*
 * Builds the validation profile of a nested model and checks the fields it lists, with their
 * qualified names, field types and constraints. The expected names show the rules: inherited
 * fields count, fields of a list's element type appear as lines[].name, and fields of an inner
 * class appear under that field's name. Fields with no constraint are left out. The project's own
 * DecimalMin is read alongside the javax.validation annotations.
 */
package com.minelia.core.utils;

import com.minelia.core.annotation.constraints.DecimalMin;
import com.minelia.core.utils.ValidationProfileUtils.FieldValidation;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.validation.constraints.AssertTrue;
import javax.validation.constraints.Email;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ValidationProfileUtilsTest {

    static class Base {
        @NotNull
        String id;
    }

    static class Line {
        @NotNull
        @Size(max = 8)
        String code;
        @Min(1)
        Integer quantity;
    }

    static class Order extends Base {
        /**
         * Static and unconstrained, so it is expected to be absent from the profile.
         */
        static final int VERSION = 1;
        @Email
        String email;
        @DecimalMin(value = "0.5", inclusive = false)
        BigDecimal total;
        @AssertTrue
        Boolean accepted;
        @Size(min = 1)
        List<Line> lines;
        /**
         * Unconstrained itself, so only its constrained city is listed, as address.city; the
         * synthetic reference to the enclosing Order is not listed either.
         */
        Address address;

        /** Inner, so it holds its Order in a synthetic field. */
        class Address {
            @NotBlank
            String city;
            String note;
        }
    }

    @Test
    void profileHasEachConstrainedFieldWithItsConstraints() {
        // A TreeMap sorts the qualified names, so the expected list can be written alphabetically
        // whatever order the profile uses.
        Map<String, String> fields = new TreeMap<>();
        for (FieldValidation field : ValidationProfileUtils.getValidationProfile(Order.class).getFieldValidations()) {
            fields.put(field.getQualifiedName(), field.getFieldType() + " " + field.getConstraints());
        }
        assertEquals(List.of("accepted", "address.city", "email", "id", "lines", "lines[].code", "lines[].quantity",
                "total"), List.copyOf(fields.keySet()));
        assertTrue(fields.get("accepted").matches("BOOLEAN \\[Constraint \\[name=AssertTrue, .*"), fields.toString());
        assertTrue(fields.get("address.city").startsWith("TEXT [Constraint [name=NotBlank, "));
        // The [,}] after min=1 keeps a value such as min=10 from matching.
        assertTrue(fields.get("lines").matches("LIST \\[Constraint \\[name=Size, .*min=1[,}].*"));
        String code = fields.get("lines[].code");
        assertTrue(code.startsWith("TEXT [") && code.contains("name=NotNull") && code.contains("max=8"), code);
        assertTrue(fields.get("lines[].quantity").matches("NUMBER \\[Constraint \\[name=Min, .*value=1[,}].*"));
        assertTrue(fields.get("total").matches("NUMBER \\[Constraint \\[name=DecimalMin, .*"));
        assertTrue(fields.get("total").contains("value=0.5") && fields.get("total").contains("inclusive=false"));
    }
}
