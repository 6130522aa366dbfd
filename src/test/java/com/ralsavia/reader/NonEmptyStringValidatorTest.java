/*
 * Checks that validateAll passes only when every string is non-null and non-empty; a lone space
 * counts as content.
 */
package com.ralsavia.reader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NonEmptyStringValidatorTest {

    @Test
    public void validateAllAcceptsOnlyNonEmptyStrings() {
        NonEmptyStringValidator validator = new NonEmptyStringValidator();
        assertTrue(validator.validateAll("a", " "));
        assertFalse(validator.validateAll("a", "", "b"));
        assertFalse(validator.validateAll("a", null));
        // The cast passes a null array rather than an array holding null; the bare call below
        // passes an empty array, which is accepted.
        assertFalse(validator.validateAll((String[]) null));
        assertTrue(validator.validateAll());
    }
}
