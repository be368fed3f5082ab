package ge.devtool.app.e2e.engine

/** A step failed on the device; the message says why. */
open class E2eExecutionException(message: String) : RuntimeException(message)

/** The run was cancelled by its caller. */
class E2eFlowCancelledException : RuntimeException("Flow cancelled")

/** The flow ran past its time limit; [detail] is the message of the step that was running. */
class E2eFlowTimeoutException(message: String, val detail: String? = null) : RuntimeException(message)

/** The device or host cannot perform the command. */
class E2eUnsupportedCommandException(message: String) : RuntimeException(message)

/** An expression in a condition could not be read. */
class E2eExpressionParseException(message: String) : IllegalArgumentException(message)
