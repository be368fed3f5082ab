/*
 * Holds one compiled regex for decimal digits with an optional leading minus.
 */
package dsl;

import kotlin.text.Regex;

/**
 * An optionally negative integer.
 */
public final class IntegerPattern {

    private static final Regex pattern = new Regex("-?[0-9]+");

    public static final Regex getPattern() {
        return pattern;
    }
}
