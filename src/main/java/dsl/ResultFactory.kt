package dsl

import ge.devtool.app.e2e.engine.E2eCommand

/** Builds the artifact / result records the commands emit. */
internal object ResultFactory {
    /**
     * Shared instance for a dispatch that emits no events.
     */
    @JvmField
    internal val emptyResult = DispatchResult()

    /** The same shared result, in the call form the handlers use. */
    internal fun emptyResult(): DispatchResult = emptyResult

    /**
     * The timestamp comes from ctx.clock() at the moment this is called.
     */
    internal fun buildCommandResult(
        ctx: ExecutionContext,
        command: E2eCommand,
        attempt: String,
    ): Artifact = Artifact(ctx.runId, ctx.clock(), ctx.flowId, command.commandId, attempt)

    internal fun buildResultList(
        ctx: ExecutionContext,
        command: E2eCommand,
        attempt: String,
    ): DispatchResult = DispatchResult(events = listOf(buildCommandResult(ctx, command, attempt)))

    /**
     * The path is resolved inside the project folder, under the flow's own folder first.
     */
    internal fun resolvePath(
        ctx: ExecutionContext,
        dir: String,
        name: String,
    ): String = ctx.pathResolver.resolve(dir, name, ctx.spec.sourcePath, ctx.flowId)
}
