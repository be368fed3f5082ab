// Stand-in for the emulator's virtual scene: keeps the camera pose and the image shown, and prints
// every call it takes.
package stubs

import dsl.CameraPose
import dsl.PosterSurface
import dsl.VirtualScene

class StubScene(private val log: (String) -> Unit = ::println) : VirtualScene {
    var pose = CameraPose.ZERO
        private set
    var image: String? = null
        private set

    override fun showImage(path: String, surface: PosterSurface?) {
        log("scene: showImage $path on ${surface?.label ?: "the whole picture"}")
        image = path
    }

    override fun resetScene(image: String?) {
        log("scene: resetScene ${image ?: "with its own posters"}")
        this.image = image
    }

    override fun currentPose() = pose

    override fun setPose(pose: CameraPose, jump: Boolean) {
        log("scene: setPose $pose${if (jump) " (jump)" else ""}")
        this.pose = pose
    }
}
