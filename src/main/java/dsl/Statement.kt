/*
 * Represents parsed DSL statements as a sealed tree: assignments, commands with an optional nested
 * block, and if/else, each keeping its raw text and source position. Nested bodies are lists of
 * Statement, so the tree recurses.
 */
package dsl

sealed class Statement {
    abstract val line: Int
    /**
     * Every subclass defaults this to line, so a single-line statement need not pass it.
     */
    abstract val endLine: Int

    /**
     * Defaults to null in every subclass when no range is given.
     */
    abstract val span: IntRange?

    data class Assign(
        val name: String,
        val value: CallExpr,
        val declares: Boolean,
        override val line: Int,
        val raw: String,
        override val endLine: Int = line,
        override val span: IntRange? = null,
    ) : Statement()

    data class Command(
        val call: CallExpr,
        val block: List<Statement>?,
        override val line: Int,
        val raw: String,
        override val endLine: Int = line,
        override val span: IntRange? = null,
    ) : Statement()

    data class If(
        val condition: CallExpr,
        val body: List<Statement>,
        val elseBody: List<Statement>?,
        override val line: Int,
        val raw: String,
        override val endLine: Int = line,
        override val span: IntRange? = null,
    ) : Statement()
}
