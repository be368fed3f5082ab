/*
 * Nineteen token kinds: identifier and literal kinds, three bracket pairs, punctuation, OPERATOR,
 * NEWLINE and an EOF end marker.
 */
package dsl;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TokenType {
    IDENT,
    STRING,
    NUMBER,
    DURATION,
    PERCENT,
    PARAM,
    LPAREN,
    RPAREN,
    LBRACE,
    RBRACE,
    LBRACKET,
    RBRACKET,
    COMMA,
    DOT,
    ASSIGN,
    COLON,
    OPERATOR,
    NEWLINE,
    EOF;

    private static final EnumEntries<TokenType> $ENTRIES = EnumEntriesKt.enumEntries(TokenType.values());
}
