/*
 * Runs screenshot checks against a store of baselines. assertScreenshot checks and normalizes the
 * name, rejects a name already passed in this run, and waits for any crop target. It then hands
 * the store a request plus a capture lambda built from captureFrame and the driver's ignore
 * regions. Finally it reports an event and returns or throws depending on the outcome's status.
 * Passed names live in context.checkedNames, so all checks in one run share that state.
 * saveScreenshot stores a single cropped capture, and clampTimeout caps every timeout at the time
 * left before the run deadline.
 */
package dsl

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.e2e.engine.E2eScreenshotMismatchException
import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException
import kotlin.math.roundToInt

/** The screenshot handlers: `assertScreenshot` and the cropped `takeScreenshot`. */
object ScreenshotAsserts {
/** Compares the screen against the named baseline and passes or fails the test. */
fun assertScreenshot(command: AssertScreenshotCommand, context: ExecutionContext): DispatchResult {
    (ScreenshotNameChecker.checkName(command.name))?.let { error ->
        throw E2eExecutionException("assertScreenshot: $error")
    }
    // Lower-cased, so "Home" and "home" count as the same name for the duplicate check below.
    val name = ScreenshotNameChecker.normalize(command.name)
    // The map holds the source line of the earlier check, which lineSuffix adds to the message.
    if (name in context.checkedNames) {
        // The message quotes the name as written, not the normalized form. The suffix is empty
        // when the earlier check recorded no line.
        throw E2eExecutionException("assertScreenshot: \"${command.name}\" was already checked in this run${context.checkedNames[name].lineSuffix()}")
    }

    // The run id also serves as the store's session id, here and in saveScreenshot.
    val sessionId = context.runId
    val platform = context.platform
    val unitPath = context.spec.name
    val unitId = context.flowId
    // A failing foregroundApp lookup leaves the device null instead of failing the check.
    val device = runCatching { context.driver.foregroundApp() }.getOrNull()
    // Defaults to 5000 ms, but never past the run deadline. With 3000 ms left, the timeout is
    // 3000.
    val timeoutMs = context.clampTimeout(command.timeoutMs ?: 5_000L)

    // A `crop:` has to show before taking the picture, same as any other check finding its element.
    val startedAt = context.clock()
    // The crop wait gets the whole clamped timeout, so a slow crop can leave the store nothing. If
    // clock() gave null at the start, the wait is not measured and the store gets the full
    // timeout.
    command.crop?.let { crop -> context.driver.waitFor(crop, timeoutMs) }
    // Time spent waiting for the crop comes off the timeout handed to the store.
    val spentOnWait = if (startedAt != null) (context.clock() ?: startedAt) - startedAt else 0L
    // Best-effort: a failing reset is ignored.
    runCatching { context.driver.reset() }

    // The driver's ignore regions are fetched on the first capture and reused after that.
    var ignoreRects: List<PixelRect>? = null
    // With a 5000 ms timeout and 1200 ms spent waiting, the store gets 3800. An overrun gives 0.
    val request = E2eScreenshotRequest(
        sessionId, platform, unitPath, unitId, device, command.name, command.tolerancePercent,
        // Shorter than the command allows: there is time spent getting here.
        (timeoutMs - spentOnWait).coerceAtLeast(0L), context.cancelCheck,
    )
    // Each time the store runs this lambda, it takes a fresh frame and resolves the crop and
    // ignore selectors anew.
    val outcome = context.screenshotStore.check(request) {
        // captureFrame turns the command's ignore selectors into node regions; the driver's own
        // regions are appended to these below.
        val frame = captureFrame(context.driver, command.ignore, command.crop)
        // An empty list is cached too, so a failed region lookup is not retried on later captures.
        val rects = ignoreRects ?: convertRegions(context.driver, frame).also { ignoreRects = it }
        // Selector regions come first and the driver's regions after; copy keeps the bytes, crop
        // and source.
        frame.copy(regions = frame.regions + rects)
    }
    // Null when the context has no clock; it is passed into the event as it is.
    val finishedAt = context.clock()
    // The diff artifact is left out when it is the same file as the actual one, so it isn't
    // reported twice.
    val event = E2eScreenshotCheckedEvent(
        context.runId, finishedAt, context.flowId, command.commandId, sessionId,
        command.name, outcome.status.name, outcome.message,
        command.tolerancePercent, outcome.differingPercent,
        outcome.baselinePath,
        outcome.actualArtifact, outcome.diffArtifact.takeIf { it != outcome.actualArtifact },
    )
    // Read once so that sending the event and building the result agree on whether there is a
    // listener.
    val onEvent = context.onEvent
    // Sent before the status is judged, so a listener also sees a mismatch that throws below.
    onEvent?.invoke(event)

    // Any status other than the three passing ones throws E2eScreenshotMismatchException carrying
    // the diff artifact.
    when (outcome.status) {
        DiffStatus.MATCH, DiffStatus.NEW, DiffStatus.UPDATED -> {
            // Only a passing check records the name, so a name whose check failed is not rejected
            // as a duplicate.
            context.checkedNames[name] = command.source.line
            // Only a new or updated baseline produces a command result.
            val action = outcome.takeIf { it.status != DiffStatus.MATCH }
            // For NEW or UPDATED, the result reports the store's message; for MATCH, action is
            // null and no result is built.
            val result = action?.let { ResultFactory.buildCommandResult(context, command, it.message) }
            // Artifacts come straight from the outcome. With a listener present and a MATCH, the
            // event list is empty.
            return DispatchResult(
                outcome.artifacts,
                // The event goes into the result only when no listener has taken it.
                listOfNotNull(event.takeIf { onEvent == null }, result),
            )
        }

        else -> throw E2eScreenshotMismatchException(outcome.message, outcome.diffArtifact)
    }
}

/** Stores a cropped `takeScreenshot` capture; null without a crop or when the store takes none. */
fun saveScreenshot(command: TakeScreenshotCommand, context: ExecutionContext): String? {
    // Read into a local so the null check smart-casts it for waitFor and captureFrame.
    val crop = command.crop
    val sessionId = context.runId
    // Returns before waiting or capturing, so nothing touches the device in this case.
    if (crop == null || !context.screenshotStore.hasBaseline(sessionId)) return null
    // Wait for the crop target before capturing.
    context.driver.waitFor(crop, null)
    // No ignore selectors are used, and unlike assertScreenshot, no driver regions are added: only
    // the crop applies.
    val image = captureFrame(context.driver, emptyList(), crop)
    // Without a name, the step's id makes one.
    val name = command.name ?: "screenshot-${command.commandId}"
    // Whatever the store returns for this name is the result.
    return context.screenshotStore.store(sessionId, name, image)
}

/** Regions the driver reports for a frame of this size; empty when the size is unknown or the driver fails. */
private fun convertRegions(driver: DeviceDriver, image: ScreenshotImage): List<PixelRect> {
    // If either dimension is null, the driver is not asked at all.
    val width = image.width ?: return emptyList()
    val height = image.height ?: return emptyList()
    // Any exception from rectsFor gives an empty list, which assertScreenshot then caches.
    return runCatching { driver.rectsFor(width, height) }.getOrDefault(emptyList())
}

/** The capture handed to the store, with the layout coordinates already in pixels. */
fun captureFrame(driver: DeviceDriver, ignore: List<Selector>, crop: Selector?): ScreenshotImage {
    // Read once, so the choice about bytes and the returned image both use the same source.
    val screenSource = driver.screenSource
    // A device with a screenSource never hands over bytes. Without one, the bytes are required.
    val bytes = if (screenSource != null) null else driver.screenshotBytes()
        ?: throw E2eUnsupportedCommandException("screenshot checks aren't supported on this device: it doesn't hand over its screen")
    // Returned as it is when there is nothing to mask or crop. Otherwise its width sets the scale
    // below.
    val source = ScreenshotImage(bytes = bytes, source = screenSource)
    // Skips the node queries when nothing needs masking or cutting.
    if (ignore.isEmpty() && crop == null) return source
    // Node bounds are scaled to the frame's pixels; 1.0 when the frame width is unknown.
    val scale = source.width?.let { driver.scaleOf(it) } ?: 1.0
    // Each ignore selector may match several nodes; every usable box is masked, and nodes without
    // bounds are skipped.
    val regions = ignore
        .flatMap { selector -> driver.nodesFor(selector) }
        .mapNotNull { node -> node.bounds?.scaleRect(scale) }
    // Uses the first node with usable bounds. If none qualifies, the check fails.
    val rect = crop?.let { selector ->
        driver.nodesFor(selector)
            .firstNotNullOfOrNull { node -> node.bounds?.scaleRect(scale) }
            ?: throw E2eExecutionException("${CommandInterpolator.resolveTargetText(selector)} isn't on the screen to cut the screenshot to")
    }
    // Built fresh rather than copied from source, but with the same bytes and screen source.
    return ScreenshotImage(bytes = bytes, regions = regions, crop = rect, source = screenSource)
}

/** Scales a [left, top, right, bottom] box; null unless it has four values and a positive size. */
private fun List<Int>.scaleRect(scale: Double): PixelRect? {
    // Take bounds [0, 0, 100, 50] at scale 2.0: they give PixelRect(0, 0, 200, 100). Bounds [10,
    // 20, 10, 40] have zero width and give null.
    if (size != 4) return null
    // Rounds half up. With scale 1.5, a value of 3 becomes 5.
    val (left, top, right, bottom) = map { (it * scale).roundToInt() }
    // Zero-size or inverted boxes are dropped, not reported.
    return PixelRect(left, top, right, bottom).takeIf { it.right > it.left && it.bottom > it.top }
}

/**
 * Leaves the timeout unchanged when there is no deadline or the clock gives no reading.
 */
private fun ExecutionContext.clampTimeout(timeoutMs: Long): Long {
    val deadline = this.deadline ?: return timeoutMs
    val now = clock() ?: return timeoutMs
    // With 2000 ms to the deadline and a 5000 ms timeout, this gives 2000. A passed deadline gives
    // 0.
    return minOf(timeoutMs, (deadline - now).coerceAtLeast(0))
}

private fun Int?.lineSuffix(): String = this?.let { " (line $it)" } ?: ""
}
