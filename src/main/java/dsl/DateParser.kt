/*
 * Runs a DateCommand by formatting the current moment, taken in the JVM's default time zone, and
 * storing the resulting text in context.variables.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.time.ZonedDateTime

/** The `date` step: writes the date now in the step's format into its variable. */
internal object DateParser {
    fun execute(command: DateCommand, context: ExecutionContext): DispatchResult {
        val text = try {
            // An invalid pattern surfaces as IllegalArgumentException and is rethrown as an
            // execution error with the same message.
            DateFormatter.format(command.format, ZonedDateTime.now())
        } catch (e: IllegalArgumentException) {
            // A format left to run time (`${…}`) is only checked here.
            throw E2eExecutionException(e.message.orEmpty())
        }
        // Overwrites any earlier variable that has this name.
        context.variables[command.into] = text
        // The result reports the stored value as an into = text line.
        return ResultFactory.buildResultList(context, command, "${command.into} = $text")
    }
}
