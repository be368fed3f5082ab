/*
 * Raises DsFunctionException with the message prefixed by lineLabel's text for that line; it
 * returns Nothing, so it can end an expression.
 */
package dsl

import ge.devtool.app.e2e.engine.ds.DsFunctionException

internal class ErrorThrower(
    private val verbose: Boolean = false,
    val lineLabel: (Int) -> String,
) {
    fun fail(line: Int, message: String): Nothing =
        throw DsFunctionException("${lineLabel(line)}: $message", null, null, message, verbose)
}
