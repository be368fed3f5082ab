// Stand-in for the host's screenshot baseline store: keeps baselines as PNG files in one folder,
// stores a first capture as the NEW baseline and compares later captures pixel by pixel.
package stubs

import dsl.DiffStatus
import dsl.E2eScreenshotOutcome
import dsl.E2eScreenshotRequest
import dsl.PixelRect
import dsl.ScreenshotImage
import dsl.ScreenshotStore
import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO

class FolderScreenshotStore(private val folder: File) : ScreenshotStore {

    override fun check(request: E2eScreenshotRequest, capture: () -> ScreenshotImage): E2eScreenshotOutcome {
        val frame = capture()
        val actual = cut(decode(frame), frame.crop)
        folder.mkdirs()
        val baseline = File(folder, "${request.name}.png")
        if (!baseline.isFile) {
            ImageIO.write(actual, "png", baseline)
            return E2eScreenshotOutcome(DiffStatus.NEW, "new baseline ${baseline.path}",
                artifacts = listOf(baseline.path), baselinePath = baseline.path)
        }
        val expected = ImageIO.read(baseline)
        if (expected.width != actual.width || expected.height != actual.height) {
            val actualFile = write(actual, "${request.name}-actual.png")
            return E2eScreenshotOutcome(DiffStatus.SIZE_MISMATCH,
                "${request.name}: the screen is ${actual.width}×${actual.height}, the baseline ${expected.width}×${expected.height}",
                listOf(actualFile.path), actualFile.path, baseline.path, actualFile.path)
        }
        val diff = BufferedImage(actual.width, actual.height, BufferedImage.TYPE_INT_RGB)
        var differing = 0
        // Regions are in the capture's pixels; the compared picture starts at the crop's corner.
        val dx = frame.crop?.left ?: 0
        val dy = frame.crop?.top ?: 0
        for (y in 0 until actual.height) for (x in 0 until actual.width) {
            val same = expected.getRGB(x, y) == actual.getRGB(x, y) || frame.regions.any { it.covers(x + dx, y + dy) }
            if (!same) differing++
            diff.setRGB(x, y, if (same) actual.getRGB(x, y) and 0xFFFFFF else 0xFF0000)
        }
        val percent = differing * 100.0 / (actual.width * actual.height).coerceAtLeast(1)
        if (percent <= request.tolerancePercent) {
            return E2eScreenshotOutcome(DiffStatus.MATCH, "${request.name} matches its baseline",
                baselinePath = baseline.path, differingPercent = percent)
        }
        val actualFile = write(actual, "${request.name}-actual.png")
        val diffFile = write(diff, "${request.name}-diff.png")
        return E2eScreenshotOutcome(DiffStatus.DIFFERS,
            "${request.name}: %.2f%% of the pixels differ (tolerance %.2f%%); diff in ${diffFile.path}".format(percent, request.tolerancePercent),
            listOf(actualFile.path, diffFile.path), diffFile.path, baseline.path, actualFile.path, percent)
    }

    // Kept apart from the baselines, so a screenshot never stands in for one.
    override fun store(sessionId: String, name: String, image: ScreenshotImage): String =
        write(cut(decode(image), image.crop), "taken/$name.png").path

    override fun hasBaseline(sessionId: String): Boolean = true

    private fun write(image: BufferedImage, fileName: String): File {
        return File(folder, fileName).also { it.parentFile.mkdirs(); ImageIO.write(image, "png", it) }
    }

    private fun decode(frame: ScreenshotImage): BufferedImage {
        val bytes = frame.bytes ?: throw E2eUnsupportedCommandException("this store compares PNG bytes only")
        return ImageIO.read(ByteArrayInputStream(bytes))
    }

    private fun cut(image: BufferedImage, crop: PixelRect?): BufferedImage {
        if (crop == null) return image
        val left = crop.left.coerceIn(0, image.width - 1)
        val top = crop.top.coerceIn(0, image.height - 1)
        return image.getSubimage(left, top, (crop.right.coerceAtMost(image.width) - left).coerceAtLeast(1),
            (crop.bottom.coerceAtMost(image.height) - top).coerceAtLeast(1))
    }

    private fun PixelRect.covers(x: Int, y: Int) = x in left until right && y in top until bottom
}
