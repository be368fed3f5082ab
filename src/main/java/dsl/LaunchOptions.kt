/*
 * A launch settings value whose defaults all mean "nothing extra".
 */
package dsl

/** How launchApp starts the app beyond a plain launch. */
data class LaunchOptions(
    val stopApp: Boolean = false,
    val clearState: Boolean = false,
    val extraArgs: List<String> = emptyList(),
    val extraEnv: Map<String, String> = emptyMap(),
) {
    /**
     * Uses data-class equality, so this is true only when every field still holds its default.
     */
    val isDefault: Boolean
        get() = this == LaunchOptions()
}
