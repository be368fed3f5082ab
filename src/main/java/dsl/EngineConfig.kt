/*
 * Bundles the optional host services that the executor reaches through ExecutionContext. Every
 * part defaults to null, and a step that needs a missing part fails only when it asks for that
 * part.
 */
package dsl

import java.io.File

/**
 * The host parts, other than the device and the screenshot store, that the caller hands to
 * [ge.devtool.app.e2e.engine.E2eFlowExecutor]; each is read from [ExecutionContext.config].
 */
class EngineConfig(
    /** The project folder that local files (media, pushFile, cameraPose images) are resolved in. */
    val projectRoot: File? = null,
    val deviceClock: DeviceClock? = null,
    /** The app's storage on the device, for `file(…)` and `read(…)`. */
    val fileStore: FileStore? = null,
    /** The emulator's scene, for `cameraPose()`. */
    val scene: VirtualScene? = null,
    val appActions: AppActionDispatcher? = null,
    /** The Request keys from Profiles, for `waitForValue`. */
    val requestKeys: RequestKeys? = null,
) {
    companion object {
        /**
         * Builds a config with every part null, so any step that needs a host part throws an
         * unsupported-command error.
         */
        fun default() = EngineConfig()
    }
}
