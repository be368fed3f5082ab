package dsl

/** A flow's declared [settings] and its [variables] (app ids among them). */
data class FlowDescriptor(
    val settings: Settings = Settings(),
    val variables: Map<String, String> = emptyMap(),
) {
    /** How the flow is run; null leaves the engine's default. */
    data class Settings(
        val timeoutMs: Long? = null,
        val retries: Int? = null,
        val screenshotOnFailure: Boolean = false,
        val recordVideo: Boolean = false,
        val locale: String? = null,
    )
}
