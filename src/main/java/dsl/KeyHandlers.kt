/*
 * Polls a request key until its value fits waitForValue's conditions, sleeping between reads and
 * throwing AssertionError once the timeout is used up.
 */
package dsl

/** `waitForValue`: reads a request key's value again until it is the one awaited. */
internal object KeyHandlers {
    fun execute(command: WaitForValueCommand, ctx: ExecutionContext): DispatchResult {
        val name = command.key.removePrefix("@")
        var waited = 0L
        while (true) {
            val value = ctx.requestKeys.read(name)
            // When both conditions are set, both must hold; with neither set, any non-null value
            // counts as found.
            val found = value != null &&
                (command.equalsValue == null || value == command.equalsValue) &&
                (command.contains == null || value.contains(command.contains))
            if (found) return ResultFactory.emptyResult
            if (waited >= command.timeoutMs) {
                throw AssertionError("waitForValue: @$name was \"${value ?: ""}\" after ${command.timeoutMs} ms")
            }
            // The last sleep is cut to what remains. With timeoutMs 1000 and intervalMs 300, the
            // steps are 300, 300, 300 and 100. The floor of 1 ms keeps the loop moving forward.
            val step = minOf(command.intervalMs, command.timeoutMs - waited).coerceAtLeast(1L)
            delayChecked(ctx, step)
            waited += step
        }
    }
}
