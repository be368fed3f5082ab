package dsl

/** Parameters of one screenshot check handed to the store. */
data class E2eScreenshotRequest(
    val sessionId: String,
    val platform: Platform,
    val unitPath: String?,
    val unitId: String,
    val device: String?,
    val name: String,
    val tolerancePercent: Double,
    /** What is left of the command's timeout after waiting for the crop target. */
    val timeoutMs: Long,
    /** Tells whether the run was cancelled. */
    val isCancelled: () -> Boolean,
)
