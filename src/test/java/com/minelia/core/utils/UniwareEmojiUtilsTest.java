/*
 * Round-trips text through emoji escaping. Each emoji code point becomes its two UTF-16 units as
 * lowercase backslash-u escapes inside ~#~ markers, so a skin-tone modifier gets its own marked
 * group, while plain text is left as it is.
 */
package com.minelia.core.utils;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class UniwareEmojiUtilsTest {

    @Test
    void emojiBecomeHexEscapesAndBack() {
        String text = "Hi \uD83D\uDE00 and \uD83D\uDC4D\uD83C\uDFFD!";
        String hex = UniwareEmojiUtils.parseEmojiToHex(text);
        assertEquals("Hi ~#~\\ud83d\\ude00~#~ and ~#~\\ud83d\\udc4d~#~~#~\\ud83c\\udffd~#~!", hex);
        assertEquals(text, UniwareEmojiUtils.parseToUnicode(hex));
    }

    @Test
    void plainCharacterBecomesAFourDigitEscape() {
        assertEquals("\\u0041", assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> UniwareEmojiUtils.toHexString('A')));
    }
}
