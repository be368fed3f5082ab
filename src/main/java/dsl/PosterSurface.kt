package dsl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where in the virtual scene an image source is shown: `on = wall` or `on = table`. */
@Serializable
@SerialName("ge.devtool.app.e2e.engine.E2eCameraPoster")
enum class PosterSurface(val label: String) {
    /**
     * The serial names match the labels, so the stored form and the DSL's `on = …` text are the
     * same words.
     */
    @SerialName("wall") WALL("wall"),
    @SerialName("table") TABLE("table");

    companion object {
        /** Parses the DSL's `on = …` label; an unknown surface throws. */
        fun fromLabel(label: String): PosterSurface = entries.find { it.label == label.trim() }
            ?: throw IllegalArgumentException(
                "cameraPose().imageSource(…, on = …) takes ${entries.joinToString(" or ") { it.label }} " +
                    "(got: $label)",
            )
    }
}
