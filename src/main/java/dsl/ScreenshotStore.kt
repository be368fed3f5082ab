package dsl

import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException

/** Keeps screenshot baselines and compares captures against them. */
interface ScreenshotStore {
    /** Compares a capture against the baseline for [request]; [capture] supplies the frame. */
    fun check(request: E2eScreenshotRequest, capture: () -> ScreenshotImage): E2eScreenshotOutcome

    /** Stores [image] under [name] for the session; returns the artifact written, or null. */
    fun store(sessionId: String, name: String, image: ScreenshotImage): String?

    /** Decides whether a cropped `takeScreenshot` stores anything for [sessionId]. */
    fun hasBaseline(sessionId: String): Boolean

    companion object {
        /** Used without a project folder: checks are refused and nothing is stored. */
        val NOOP: ScreenshotStore = object : ScreenshotStore {
            // Throws before calling capture, so no frame is ever taken.
            override fun check(request: E2eScreenshotRequest, capture: () -> ScreenshotImage): E2eScreenshotOutcome =
                throw E2eUnsupportedCommandException("assertScreenshot needs a project folder to keep its pictures in")

            // Nothing is kept, so `takeScreenshot` stores nothing.
            override fun hasBaseline(sessionId: String) = false

            // saveScreenshot never gets here because hasBaseline is false. A null result means
            // nothing was written.
            override fun store(sessionId: String, name: String, image: ScreenshotImage): String? = null
        }
    }
}
