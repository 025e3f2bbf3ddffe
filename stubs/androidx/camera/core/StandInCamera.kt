// Stand-in for the camera device, which cannot run here: a back and a front lens. A test or a run
// hands it frames (buffer size, rotation, and the faces in them in upright coordinates), and it
// delivers each to the ImageAnalysis bound on the current lens.
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.face.Face
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object StandInCamera {
    private class Binding(val owner: LifecycleOwner, val lens: CameraSelector, val useCases: List<UseCase>)

    @Volatile
    private var binding: Binding? = null

    internal fun bind(owner: LifecycleOwner, lens: CameraSelector, useCases: List<UseCase>) {
        binding = Binding(owner, lens, useCases)
    }

    internal fun unbind() {
        binding = null
    }

    /** The lens that use cases are bound to, or null. */
    val boundLens: CameraSelector? get() = binding?.lens

    /**
     * Takes one frame of a [width]×[height] buffer at [rotation] degrees showing [faces] and hands it
     * to the analysis bound to a started lifecycle. Returns once the frame is closed; false when no
     * analysis took it.
     */
    fun frame(width: Int, height: Int, rotation: Int, faces: List<Face>): Boolean {
        val running = binding?.takeIf { it.owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }
        val analysis = running?.useCases?.filterIsInstance<ImageAnalysis>()?.firstOrNull() ?: return false
        val done = CountDownLatch(1)
        analysis.offer(ImageProxy(width, height, ImageInfo(rotation), FrameImage(width, height, faces)) {
            analysis.closed(it)
            done.countDown()
        })
        return done.await(10, TimeUnit.SECONDS)
    }
}

/** A YUV_420_888 frame of the stand-in camera; it carries the faces it shows, for the stand-in detector. */
class FrameImage(private val w: Int, private val h: Int, val faces: List<Face>) : Image() {
    private class Plane(private val pixelStride: Int, private val rowStride: Int, private val buffer: ByteBuffer) : Image.Plane() {
        override fun getPixelStride() = pixelStride
        override fun getRowStride() = rowStride
        override fun getBuffer() = buffer
    }

    private val planes: Array<Image.Plane> = arrayOf(
        Plane(1, w, ByteBuffer.allocateDirect(w * h)),
        Plane(1, w / 2, ByteBuffer.allocateDirect(w * h / 4)),
        Plane(1, w / 2, ByteBuffer.allocateDirect(w * h / 4)),
    )

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes
    override fun close() = Unit
}
