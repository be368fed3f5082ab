package dsl

import java.io.File

/** Who runs the flow and where: the flow's id, the device's platform and the run's app. */
data class FlowMeta(
    val id: String,
    val platform: Platform,
    val appId: String? = null,
    /** Where the caller wants the run's artifacts. */
    val artifact: File? = null,
)
