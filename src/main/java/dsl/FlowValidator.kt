/*
 * Validates a lowered command list by wrapping it in a DsLoweredFlow with empty other lists and
 * reusing the screenshot name check.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand

/** Checks a lowered command list as a whole: no two screenshot checks share a name. */
object FlowValidator {
    fun validate(commands: List<E2eCommand>) {
        ScreenshotLowering.checkUniqueNames(DsLoweredFlow(commands, emptyList(), emptyList()))
    }
}
