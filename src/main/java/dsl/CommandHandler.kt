/*
 * Contract for a runner of a single command type. execute receives the command already typed as C,
 * together with the shared ExecutionContext.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlin.reflect.KClass

/**
 * Runs one command type; commandClass is the key it is registered under.
 */
interface CommandHandler<C : E2eCommand> {

    val commandClass: KClass<C>

    /**
     * Returns a DispatchResult.
     */
    fun execute(command: C, ctx: ExecutionContext): DispatchResult

}
