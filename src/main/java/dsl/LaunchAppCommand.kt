/*
 * Serializable launchApp step. It holds an Android id, an iOS id and a shared appId, together with
 * clear, stop, permission, argument, flag and environment settings. stopApp defaults to true and
 * clearState to false. appIdFor picks the platform's own id first, so on IOS with iosAppId null
 * and appId "x", it returns "x".
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Launches the app: the id for the run's platform, else [appId], after the optional clear, stop and permission settings. */
@Serializable
@SerialName("launchApp")
data class LaunchAppCommand(
    override val commandId: String,
    override val source: CommandSource = CommandSource(),
    val appId: String? = null,
    val androidAppId: String? = null,
    val iosAppId: String? = null,
    val clearState: Boolean = false,
    val keepFiles: List<String> = emptyList(),
    val permissions: Map<String, Permission> = emptyMap(),
    val arguments: Map<String, String> = emptyMap(),
    val stopApp: Boolean = true,
    val flags: List<String> = emptyList(),
    val environment: Map<String, String> = emptyMap(),
) : E2eCommand() {
    override val commandType: String = "launchApp"

    /** The app id for [platform]: its own id when given, else [appId]. */
    fun appIdFor(platform: Platform): String? =
        (if (platform == Platform.ANDROID) androidAppId else iosAppId) ?: appId
}
