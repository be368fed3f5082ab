/*
 * Serializable step data for `setLanguage`; language is required, while app stays null unless
 * given, which the class doc reads as every app.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Switches [app] (null: all apps) to [language]. */
@Serializable
@SerialName("setLanguage")
data class SetLanguageCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val language: String,
    val app: String? = null,
) : E2eCommand() {
    override val commandType: String = "setLanguage"
}
