/*
 * Result returned by ScreenshotStore.check: a diff status and message, with optional artifact
 * paths and a differing percentage.
 */
package dsl

data class E2eScreenshotOutcome(
    val status: DiffStatus,
    val message: String,
    val artifacts: List<String> = emptyList(),
    val diffArtifact: String? = null,
    val baselinePath: String? = null,
    val actualArtifact: String? = null,
    val differingPercent: Double? = null,
)
