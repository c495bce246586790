/*
 * Checks that anonymiseSql replaces each SQL literal with one "?" placeholder, whether a quoted
 * string with an escaped quote, a decimal or an integer. Identifiers that contain digits must stay
 * as they are, and null input must give null.
 */
package org.brilalio.probe;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AnonymizerTest {

    private final Anonymizer anonymizer = new Anonymizer();

    @Test
    public void literalsBecomePlaceholders() {
        // 'it''s' counts as a single literal, because the doubled quote escapes a quote, so it
        // becomes one "?", as do 12.5, 3 and 'x'.
        assertEquals("select * from t1 where a = ? and b = ? and c in (?, ?)",
                anonymizer.anonymiseSql("select * from t1 where a = 'it''s' and b = 12.5 and c in (3, 'x')"));
    }

    @Test
    public void namesWithDigitsAndNullAreKept() {
        // The digits in tab_2 and col3 belong to names and stay; only the standalone 7 becomes
        // "?".
        assertEquals("update tab_2 set col3 = ?", anonymizer.anonymiseSql("update tab_2 set col3 = 7"));
        assertEquals(null, anonymizer.anonymiseSql(null));
    }
}
