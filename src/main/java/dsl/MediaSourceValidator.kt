package dsl

import java.util.Locale

/**
 * Validation rules for a media path used by `imageSource(…)`: classifies it by extension and
 * rejects types that are not allowed where the path is used.
 */
internal object MediaSourceValidator {
	private val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg")
	private val VIDEO_EXTENSIONS = setOf("mp4", "webm", "mov", "mkv")

	/** The classified kind of [path], or `null` for an unsupported / unrecognised extension. */
	fun kindOf(path: String): MediaKind? {
		// No dot gives an empty extension and so null. Only text after the last dot counts:
		// "clip.mp4.PNG" is an image.
		val ext = path.substringAfterLast('.', missingDelimiterValue = "").lowercase()
		return when (ext) {
			in IMAGE_EXTENSIONS -> MediaKind.IMAGE
			in VIDEO_EXTENSIONS -> MediaKind.VIDEO
			else -> null
		}
	}

	/**
	 * Fails when the media type of [path] is not allowed where it is used: with a non-null
	 * [surface] only images are accepted; with [surface] `null`, images or videos are accepted.
	 * Only the type is checked.
	 */
	fun requireValid(path: String, surface: PosterSurface?) {
		// For example ".png/.jpg/.jpeg", used only in the failure messages.
		val imageTypes = IMAGE_EXTENSIONS.joinToString("/") { ".$it" }
		if (surface != null) {
			// Videos fail here even though kindOf recognises them.
			require(kindOf(path) == MediaKind.IMAGE) {
				"cameraPose().imageSource(…, on = ${surface.label}) takes a $imageTypes image (got: $path)"
			}
		} else {
			require(kindOf(path) != null) {
				"cameraPose().imageSource takes a $imageTypes image or a ${VIDEO_EXTENSIONS.joinToString("/") { ".$it" }} video (got: $path)"
			}
		}
	}

	enum class MediaKind { IMAGE, VIDEO }
}
