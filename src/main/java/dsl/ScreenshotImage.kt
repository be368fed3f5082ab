/*
 * Holds one capture plus the regions and crop used when comparing it; width and height are getters
 * that read the PNG header again on each access, so nothing is cached.
 */
package dsl

/**
 * One capture handed to the [ScreenshotStore]: the PNG [bytes], or the device's own [source] when
 * it never hands bytes over, plus the [regions] to leave out of the comparison and the [crop] to
 * cut the picture to. Width and height are read from the PNG header; null without bytes.
 */
data class ScreenshotImage(
    val bytes: ByteArray? = null,
    val source: String? = null,
    val regions: List<PixelRect> = emptyList(),
    val crop: PixelRect? = null,
) {
    val width: Int? get() = bytes?.let(PngHeaderReader::readWidth)
    val height: Int? get() = bytes?.let(PngHeaderReader::readHeight)
}
