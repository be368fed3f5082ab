/*
 * Holds the mutable state of one flow run, which the runner and every command handler share.
 * Variables start as a copy of the initial map, so steps that set variables leave the caller's map
 * untouched. Metrics follow a per-command cycle: beginCommand resets them, and
 * snapshotAndClearMetrics hands them over after the command. Host parts are read from config on
 * each access and throw an unsupported-command error when absent, so a flow fails at the first
 * step that needs a missing part, not when it starts.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eCommand
import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException

/**
 * The state of one flow run that every command handler reads: the device, the run's clock,
 * variables and deadline, the event sink, and the host parts from [config].
 */
class ExecutionContext(
    val spec: FlowSpec,
    val driver: DeviceDriver,
    /** The run's name, written into every event as its runId. */
    val runId: String,
    initialVariables: Map<String, String>,
    /** Wall-clock ms, or null when the caller gives no clock. */
    val clock: () -> Long?,
    /** Runs one command with substitution and the flow's timeout and cancellation checks. */
    val runner: (E2eCommand) -> DispatchResult,
    val platform: Platform,
    val cancelCheck: () -> Boolean,
    /** Loads a sub-flow's source; handed in by the caller. */
    val callFlowLoader: DocumentReader?,
    val onWarning: (Collection<String>) -> Unit,
    /** Maps a command's text before it is reported, e.g. to hide secrets. */
    val resolver: (String) -> String,
    /** The host parts the caller hands in. */
    val config: EngineConfig,
    val flowId: String,
    val screenshotStore: ScreenshotStore,
    /** The app the run works on when a command names none. */
    val defaultAppId: String? = null,
) {
    /**
     * A copy made once, at construction; handlers write results here, and interpolate reads from
     * it.
     */
    val variables: MutableMap<String, String> = initialVariables.toMutableMap()
    /** Screenshot names already checked in this run, with the line that checked them. */
    val checkedNames: MutableMap<String, Int?> = mutableMapOf()
    /**
     * Uses the driver's own metrics when it offers any, otherwise a fresh StepMetrics.
     */
    val metrics: StepMetrics = driver.stepMetrics() ?: StepMetrics()
    var listener: CommandListener? = null
    var scopeHook: ScopeHook? = null
    /** Receives events as they happen; null when nobody listens. */
    var onEvent: ((E2eEvent) -> Unit)? = null
    /** Wall-clock ms after which the flow times out; null for no limit. */
    var deadline: Long? = null
    /**
     * The file commands read this as their second choice of app, after the step's own appId and
     * before defaultAppId.
     */
    var launchedAppId: String? = null
    var recording: Boolean = false
    var isClosed: Boolean = false

    /** Starts a command's metrics from zero. */
    fun beginCommand() = metrics.reset()

    /**
     * Returns what metrics.drain gives for the command started by beginCommand; call it once,
     * after the command has run.
     */
    fun snapshotAndClearMetrics(): MetricsSnapshot = metrics.drain()

    /** Replaces `${name}` placeholders with the run's variables. */
    fun interpolate(text: String): String = resolveVariables(text, variables)

    // The host parts from [config]; a step whose part the caller didn't hand in can't run.
    val deviceClock: DeviceClock get() = config.deviceClock ?: missingPart("clock()", "deviceClock")
    val fileStore: FileStore get() = config.fileStore ?: missingPart("file commands", "fileStore")
    val scene: VirtualScene get() = config.scene ?: missingPart("cameraPose()", "scene")
    val appActions: AppActionDispatcher get() = config.appActions ?: missingPart("appAction()", "appActions")
    val requestKeys: RequestKeys get() = config.requestKeys ?: missingPart("waitForValue()", "requestKeys")
    /** Resolves local files inside the project folder. */
    val pathResolver: PathResolver by lazy {
        // Built on first use. With no projectRoot the first access throws, and because lazy keeps
        // no thrown result, every later access tries again and throws again.
        ProjectPathResolver(config.projectRoot ?: missingPart("a local file", "projectRoot"))
    }

    /**
     * Returns Nothing, so the elvis branch of each getter type-checks as that part's type.
     */
    private fun missingPart(what: String, part: String): Nothing =
        throw E2eUnsupportedCommandException("$what needs EngineConfig.$part from the host")
}
