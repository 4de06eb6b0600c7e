/*
 * Checks that the base URL loses its whole query, even a question mark inside a value, and that
 * the app identifier is appended as the s parameter.
 */
package com.minelia.core.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class UrlUtilsTest {

    static {
        // ApplicationUtils reads its system properties once, when the class loads.
        String before = System.setProperty(ApplicationUtils.APP_IDENTIFIER_KEY, "shop1");
        // Loads ApplicationUtils while the property reads shop1, so it keeps that value; the old
        // value is then put back so other tests see it.
        ApplicationUtils.getAppIdentifier();
        if (before == null) {
            System.clearProperty(ApplicationUtils.APP_IDENTIFIER_KEY);
        } else {
            System.setProperty(ApplicationUtils.APP_IDENTIFIER_KEY, before);
        }
    }

    @Test
    void baseUrlDropsTheQuery() {
        assertEquals("https://h/a/b", ActualURLToBaseURLUtils.convertToBaseUrl("https://h/a/b?x=1&y=?"));
    }

    @Test
    void appIdentifierIsAppended() {
        assertEquals("https://h/a?s=shop1", ApplicationUtils.appendAppIdentifier("https://h/a"));
        // When the URL already has a query, the identifier is joined with & instead of ?.
        assertEquals("https://h/a?x=1&s=shop1", ApplicationUtils.appendAppIdentifier("https://h/a?x=1"));
    }
}
