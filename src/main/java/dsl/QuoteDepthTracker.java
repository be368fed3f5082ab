package dsl;

import kotlin.ranges.RangesKt;

/**
 * Tracks quoted regions (with backslash escapes inside them) and bracket depth,
 * one character at a time.
 */
final class QuoteDepthTracker {

    private Character quoteChar;

    private int depth;

    private boolean escaped;


    /**
     * State carries across calls, so characters must be fed in order, one call each.
     */
    public QuoteDepthTracker() {
    }

    /**
     * True for a character outside quotes at bracket depth zero that is
     * neither a quote nor a bracket.
     */
    public final boolean isTopLevel(char ch) {
        Character c = this.quoteChar;
        // The character after a backslash inside quotes is consumed whole, so an escaped quote
        // never closes the string.
        if (this.escaped) {
            this.escaped = false;
        } else if (c != null) {
            if (ch == '\\') {
                this.escaped = true;
            } else if (ch == c) {
                this.quoteChar = null;
            }
        } else if (ch == '"' || ch == '\'') {
            this.quoteChar = ch;
        } else if (ch == '{' || ch == '[') {
            this.depth++;
        } else if (ch == '}' || ch == ']') {
            // Unmatched closing brackets never push depth below zero.
            this.depth = RangesKt.coerceAtLeast(this.depth - 1, 0);
        } else {
            return this.depth == 0;
        }
        return false;
    }
}
