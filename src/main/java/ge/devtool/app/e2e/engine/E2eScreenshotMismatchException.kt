package ge.devtool.app.e2e.engine

/**
 * Raised when a screenshot does not match. Carries the related screenshot
 * path, or null when there is none.
 */
class E2eScreenshotMismatchException(
    message: String,
    val screenshotPath: String?,
) : RuntimeException(message)
