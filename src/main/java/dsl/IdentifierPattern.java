package dsl;

import kotlin.text.Regex;

/**
 * An identifier: a letter or underscore, then letters, digits or underscores.
 */
public final class IdentifierPattern {

    /**
     * ASCII letters only, with no anchors.
     */
    private static final Regex pattern = new Regex("[A-Za-z_][A-Za-z0-9_]*");

    public static final Regex getPattern() {
        return pattern;
    }
}
