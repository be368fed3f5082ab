/*
 * Pairs a permission name with its platform and a readable description.
 */
package dsl

data class E2ePermission(
    val name: String,
    val platform: Platform2,
    val description: String,
)
