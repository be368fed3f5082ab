/*
 * Lets the engine drive a host-supplied camera scene through four calls: read the current pose,
 * move to a new one, show an image, or rebuild the scene.
 */
package dsl

/**
 * The emulator's virtual scene that the device camera films, handed in by the host through
 * [EngineConfig.scene]: `cameraPose()` moves its camera and shows test images in it.
 */
interface VirtualScene {
    /** Shows the image file at [path], on the [surface] poster, or as the whole camera picture when null. */
    fun showImage(path: String, surface: PosterSurface?)

    /** Rebuilds the scene; a null [image] brings back its own posters. */
    fun resetScene(image: String?)

    fun currentPose(): CameraPose

    /** Moves the camera to [pose], at once when [jump], else gliding there. */
    fun setPose(pose: CameraPose, jump: Boolean)
}
