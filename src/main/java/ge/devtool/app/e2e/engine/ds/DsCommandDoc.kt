/*
 * Holds the documentation for one command: name, category, description, an optional subject, its
 * options and an example. The later fields default to empty, false or null, so callers may omit
 * them.
 */
package ge.devtool.app.e2e.engine.ds

data class DsCommandDoc(
    val name: String,
    val category: String,
    val description: String,
    val subject: String?,
    val options: List<DsOptionDoc>,
    val example: String,
    val subjectValues: List<String> = emptyList(),
    val subjectNames: List<String> = emptyList(),
    val pointTargets: Boolean = false,
    val subjectOptional: Boolean = false,
    val secondValue: String? = null,
    val subjectType: String? = null
)
