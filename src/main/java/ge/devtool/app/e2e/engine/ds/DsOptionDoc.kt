/*
 * Documents one option. Unless set, it is not required, has no default and has an empty
 * allowed-values list.
 */
package ge.devtool.app.e2e.engine.ds

data class DsOptionDoc(
    val name: String,
    val type: String,
    val description: String,
    val required: Boolean = false,
    val default: String? = null,
    val allowedValues: List<String> = emptyList()
)
