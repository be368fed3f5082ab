package ge.devtool.app.e2e.engine

import kotlinx.serialization.Serializable

/**
 * One flow file, as seen by the engine.
 *
 * [source] is the flow's content. [sourcePath] and [unitPath] are optional.
 */
@Serializable
data class E2eFlowInput(
    val id: String,
    val name: String,
    val source: String,
    val sourcePath: String? = null,
    val unitPath: String? = null,
)
