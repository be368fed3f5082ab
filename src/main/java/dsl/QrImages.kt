package dsl

import ge.devtool.app.e2e.engine.E2eExecutionException

import java.awt.image.BufferedImage
import java.io.File
import java.io.OutputStream
import java.security.MessageDigest

/** Parses a spec into a [QrImageCommand]. Throws IllegalArgumentException on a missing or invalid property. */
public fun parseQrImage(spec: ValueSpec): QrImageCommand {
    val text = spec.lookup.read(CommandProperties.text).orEmpty()
    require(text.isNotEmpty()) {
        "qrImageFrom needs a text to put in the code: qrImageFrom(\"https://example.com\")"
    }
    // A directive's real text is only known once the run resolves it, so only a plain literal is length-checked here.
    if (!text.isDirective()) QrImages.validateText(text)
    val sizePercent = spec.lookup.read(CommandProperties.size)?.let { QrImages.parsePercent(it) } ?: 50
    val into = spec.lookup.read(CommandProperties.into)?.nonBlankOrNull()
    require(into != null) { "qrImageFrom needs a variable to store its image's path in" }
    return QrImageCommand(
        commandId = spec.name,
        source = spec.kind,
        text = text,
        sizePercent = sizePercent,
        into = into,
    )
}

/** The `qrImageFrom` step and the QR images it renders into the cache. */
object QrImages {
/**
 * Renders the QR into the cache folder and stores the file's path under `into` in the run's variables.
 * A malformed or oversized text fails the step and names the problem.
 */
public fun execute(command: QrImageCommand, context: ExecutionContext): DispatchResult {
    val qrFile = try {
        renderQr(command.text, command.sizePercent)
    } catch (error: IllegalArgumentException) {
        // Only IllegalArgumentException becomes a step failure carrying its message; other
        // exceptions pass through unchanged.
        throw E2eExecutionException(error.message.orEmpty())
    }
    context.variables.put(command.into, qrFile.path)
    return ResultFactory.buildResultList(
        context,
        command,
        "qrImageFrom: a QR code of ${command.text.length} characters at ${command.sizePercent}% \u2192 ${qrFile.name}",
    )
}

/** Parses a size such as "40%" into the percent it names — a whole figure from 1 to 100. */
public fun parsePercent(raw: String): Int {
    // Spaces around the number and the % sign are dropped, and the sign is optional: " 40 % " and
    // "40" both give 40.
    val value = raw.trim().removeSuffix("%").trim().toIntOrNull()
    require(value != null && value in 1..100) {
        "qrImageFrom size is a whole percent from 1% to 100% of the frame, e.g. size = 40% (got: $raw)"
    }
    return value
}

internal fun validateText(text: String) {
    // The limit counts UTF-8 bytes, not characters, so "é" counts as two.
    val bytes = text.toByteArray(Charsets.UTF_8).size
    require(bytes <= 2331) {
        "qrImageFrom text is $bytes bytes; a QR code holds at most 2331"
    }
}

/** Builds the QR [text] into a cached PNG under [cacheDir] and returns that file. */
public fun renderQr(text: String, sizePercent: Int, cacheDir: File = QrImageCache.cacheDir): File {
    // This check runs again here because parse skips directive texts, and renderQr can also be
    // called without parse.
    validateText(text)
    val directory = QrImageCache.ensureDirectory(cacheDir)
    // [sizePercent] is folded into the file name, so each size of the same text gets its own cache file.
    val qrFile = File(directory, "qr-" + hashName("1600x1200/900/poster1000" + ":" + sizePercent + ":" + text) + ".png")
    val poster = posterFile(qrFile)
    // The pair is served from the cache only when both files exist; otherwise both are written again.
    if (qrFile.isFile && poster.isFile) {
        QrImageCache.touch(qrFile)
        QrImageCache.touch(poster)
    } else {
        // One matrix feeds both the poster and the sized image.
        val matrix = QrEncoder.encode(text)
        val image = QrImageRenderer.renderToSize(matrix, sizePercent)
        QrImageCache.writeAtomically(poster) { stream -> writeMatrix(matrix, stream) }
        QrImageCache.writeAtomically(qrFile) { stream -> writeImage(image, stream) }
    }
    return qrFile
}

/** The `-poster` file alongside the QR image [renderQr] returned. */
public fun posterFile(qrFile: File): File =
    File(qrFile.parentFile, "${qrFile.nameWithoutExtension}-poster.png")

/** The cache file name for [text]: the first ten bytes of its SHA-256, hex-encoded. */
private fun hashName(text: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(Charsets.UTF_8))
    // Ten bytes give twenty lowercase hex digits, so names look like qr-<20 hex>.png, and the
    // poster adds -poster before .png.
    return digest.take(10).joinToString("") { "%02x".format(it) }
}

/** Writes the poster rendering of [matrix] as a PNG. */
private fun writeMatrix(matrix: BoolMatrix, stream: OutputStream) {
    QrImageRenderer.writePng(QrImageRenderer.renderToFit(matrix), stream)
}

/** Writes an already-rendered image to [stream] as a PNG. */
private fun writeImage(image: BufferedImage, stream: OutputStream) {
    QrImageRenderer.writePng(image, stream)
}
}
