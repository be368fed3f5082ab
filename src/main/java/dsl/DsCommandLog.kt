/*
 * Keeps the recorded commands and names the next one by its 1-based position.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand

class DsCommandLog(private val nameProvider: (Int) -> String) {
    val commands: MutableList<E2eCommand> = ArrayList()

    fun nextName(): String = nameProvider(commands.size + 1)
}
