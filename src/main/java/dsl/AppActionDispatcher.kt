package dsl

/**
 * Runs a named action inside the app under test, handed in by the host through
 * [EngineConfig.appActions]: `appAction(name, args = …)`.
 */
interface AppActionDispatcher {
    /** Runs [name] with [args] within [timeoutMs]; returns the variables the action stores, by name. */
    fun dispatch(name: String, args: Map<String, String>, timeoutMs: Long): Map<String, String>
}
