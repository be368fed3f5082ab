package dsl

import ge.devtool.app.e2e.engine.E2eCommand

/** Builds the artifact / result records the commands emit. */
internal object ResultFactory {
    /**
     * Shared instance for a dispatch that emits no events.
     */
    internal val emptyResult = DispatchResult()

    /**
     * The timestamp comes from ctx.clock() at the moment this is called.
     */
    internal fun buildCommandResult(
        ctx: ExecutionContext,
        command: E2eCommand,
        attempt: String,
    ): Artifact = Artifact(ctx.id, ctx.clock(), ctx.step.name, command.commandId, attempt)

    internal fun buildResultList(
        ctx: ExecutionContext,
        command: E2eCommand,
        attempt: String,
    ): DispatchResult = DispatchResult(events = listOf(buildCommandResult(ctx, command, attempt)))

    /**
     * The path is resolved against the current step's directory and its settings root.
     */
    internal fun resolvePath(
        ctx: ExecutionContext,
        dir: String,
        name: String,
    ): String = ctx.resolver.resolve(dir, name, ctx.step.dir, ctx.step.settings.root)
}
