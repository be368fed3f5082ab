package dsl

/** What a flow runs with: the input's id, name and paths, the descriptor's app ids and settings, and its platforms. */
data class FlowConfig(
    val flowId: String,
    val flowName: String,
    val source: String?,
    val unitPath: String?,
    val appId: String?,
    val androidAppId: String?,
    val iOSAppId: String?,
    val timeoutMs: Long?,
    val retries: Int?,
    val screenshotOnFailure: Boolean,
    val recordVideo: Boolean,
    val locale: String?,
    val platforms: List<Platform>,
)
