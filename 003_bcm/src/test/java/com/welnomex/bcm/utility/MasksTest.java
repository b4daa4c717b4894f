/*
 * Tests the masks. In StringMask, * matches any run of characters, including none, and ? matches
 * exactly one; matching is case-sensitive unless false is passed. SortableMaskCollection returns
 * the most specific matching mask, with literal and longer masks sorting first.
 * ExcludableSortableMaskCollection adds masks starting with "!" and reports whether the most
 * specific match includes the name.
 */
package com.welnomex.bcm.utility;

import static org.junit.Assert.*;

import org.junit.Test;

/** J15: the masks used by the configuration beans. */
public class MasksTest {
    private static ExcludableSortableMaskCollection.ExcludableSortableStringMaskIntf mask(String text) {
        return ExcludableSortableMaskCollection.createMaskStatic(text, true);
    }

    @Test
    public void mostSpecificMaskDecidesInclusion() {
        ExcludableSortableMaskCollection methods = new ExcludableSortableMaskCollection();
        methods.put(mask("*"));
        methods.put(mask("!get*"));
        methods.put(mask("getName"));
        // "run" matches only "*", which includes it; "getValue" matches "!get*" before "*" and is
        // excluded; "getName" matches its literal mask first.
        assertTrue(methods.findMatchingMask("run", false));
        assertFalse(methods.findMatchingMask("getValue", false));
        assertTrue(methods.findMatchingMask("getName", false));
        // The list form gives the masks in sort order, most specific first.
        assertEquals("getName,!get*,*", methods.getStringForList());
    }

    @Test
    public void maskRules() {
        // For example, "a*c" rejects "acb" because the text must end in c, "?*" rejects "" because
        // ? needs one character, and the empty mask does not even match "".
        String[][] cases = {
            // mask, matching, not matching
            {"Joe*", "Joe", "joel"}, {"Joe*", "Joeboy", "Jo"},
            {"*.log", "app.log", "app.lo"}, {"*.log", ".log", "log"},
            {"*", "", null}, {"Joe", "Joe", "Joey"},
            {"Jo?", "Joe", "Joey"}, {"Jo?", "Jox", "Jo"},
            {"a*c", "abc", "abd"}, {"a*c", "ac", "acb"}, {"a*b*c", "aXbYc", "aXcYb"},
            {"?*", "x", ""}, {"*?", "xy", ""}, {"a?c*", "abcde", "acde"},
            {"", null, ""}};
        for (int i = 0; i < cases.length; i++) {
            StringMask m = new StringMask(cases[i][0]);
            if (cases[i][1] != null) {
                assertTrue(cases[i][0] + " ~ " + cases[i][1], m.matches(cases[i][1]));
            }
            if (cases[i][2] != null) {
                assertFalse(cases[i][0] + " !~ " + cases[i][2], m.matches(cases[i][2]));
            }
        }
        // False makes matching case-insensitive, so "joe*x" matches "JOEyX" but not "JOEy", which
        // lacks the final x.
        StringMask noCase = new StringMask("joe*x", false);
        assertTrue(noCase.matches("JOEyX"));
        assertFalse(noCase.matches("JOEy"));
        assertTrue(new StringMask("joe", false).matches("JoE"));
        // matchesExactly compares the mask text itself, so the wildcard is not expanded.
        assertFalse(new StringMask("Joe*").matchesExactly("Joel"));
        assertTrue(new StringMask("Joe*").matchesExactly("Joe*"));
        assertTrue(StringMask.containsGenericMaskChars("a?"));
        assertFalse(StringMask.containsGenericMaskChars("a.b"));
    }

    @Test
    public void sortOrderPutsLongerAndLiteralMasksFirst() {
        SortableMaskCollection masks = new SortableMaskCollection();
        SortableStringMask dogStar = new SortableStringMask("dog*", true);
        SortableStringMask dogQ = new SortableStringMask("dog?", true);
        SortableStringMask dogs = new SortableStringMask("dogs", true);
        masks.put(dogStar);
        masks.put(dogQ);
        masks.put(dogs);
        // The literal "dogs" sorts first, then "dog?", then "dog*"; "dogx" matches both wildcard
        // masks and "dog?" wins.
        assertSame(dogs, masks.findMatchingMask("dogs"));
        assertSame(dogQ, masks.findMatchingMask("dogx"));
        assertSame(dogStar, masks.findMatchingMask("doggy"));
        assertNull(masks.findMatchingMask("cat"));
        assertSame(dogStar, masks.findSpecificMask("dog*"));
        // findSpecificMask looks up a mask by its text, not by matching.
        assertNull(masks.findSpecificMask("dogx"));
        // Putting a mask whose text is already present returns the existing one.
        assertSame(dogStar, masks.put(new SortableStringMask("dog*", true)));
        assertTrue(SortableStringMask.createSortableMaskString("dog").compareTo(
            SortableStringMask.createSortableMaskString("dog*")) > 0);
    }

    @Test
    public void listFormReadsExclusionsAndLaterDuplicatesWin() {
        ExcludableSortableMaskCollection list = new ExcludableSortableMaskCollection();
        // Masks may be separated by semicolons, commas or spaces, and "!com.c.*" replaces the
        // earlier "com.c.*", so three masks remain.
        list.addMasks("com.a.*; !com.a.B,com.c.* !com.c.*");
        assertTrue(list.findMatchingMask("com.a.X", false));
        assertFalse(list.findMatchingMask("com.a.B", false));
        assertFalse(list.findMatchingMask("com.c.X", false));
        // With true, the name is compared with the mask texts, so only "com.a.*" is found.
        assertFalse(list.findMatchingMask("com.a.X", true));
        assertTrue(list.findMatchingMask("com.a.*", true));
        assertEquals(3, list.size());
        // A lone "!" is not an exclusion and keeps "!" as its text.
        assertFalse(mask("!").isExcluded());
        assertEquals("!", mask("!").getMask());
    }
}
