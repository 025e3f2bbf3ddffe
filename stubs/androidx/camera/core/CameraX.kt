// Stand-in for CameraX's core use cases (androidx.camera:camera-core is not served): only the
// members the app calls. Frames come from StandInCamera, the stand-in for the camera device.
package androidx.camera.core

import android.graphics.Bitmap
import android.media.Image
import androidx.camera.core.resolutionselector.ResolutionSelector
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/** Marks [ImageProxy.image], as CameraX does. */
annotation class ExperimentalGetImage

class CameraSelector private constructor() {
    companion object {
        val DEFAULT_BACK_CAMERA = CameraSelector()
        val DEFAULT_FRONT_CAMERA = CameraSelector()
    }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    class Builder {
        fun setResolutionSelector(selector: ResolutionSelector) = this
        fun build() = Preview()
    }

    /** The stand-in camera's frames carry no pixels, so there is nothing to draw: the preview stays black. */
    fun setSurfaceProvider(provider: SurfaceProvider) = Unit
}

class ImageInfo internal constructor(val rotationDegrees: Int)

/** One frame of the camera; [close] hands the analyzer's place to the next frame. */
class ImageProxy internal constructor(
    val width: Int,
    val height: Int,
    val imageInfo: ImageInfo,
    val image: Image?,
    private val onClose: (ImageProxy) -> Unit,
) {
    private val open = AtomicBoolean(true)

    fun close() {
        if (open.getAndSet(false)) onClose(this)
    }

    fun toBitmap(): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
}

class ImageAnalysis private constructor() : UseCase() {
    interface Analyzer {
        fun analyze(proxy: ImageProxy)
    }

    class Builder {
        fun setResolutionSelector(selector: ResolutionSelector) = this
        /** Only [STRATEGY_KEEP_ONLY_LATEST] is offered. */
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    private var current: ImageProxy? = null
    private var latest: ImageProxy? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** A frame from the camera: analysed now if the analyzer is free, else it replaces the waiting one. */
    @Synchronized
    internal fun offer(frame: ImageProxy) {
        if (current == null) start(frame) else latest.also { latest = frame }?.close()
    }

    /** The camera's close hook: once the analysed frame is closed, the latest waiting one goes next. */
    @Synchronized
    internal fun closed(frame: ImageProxy) {
        if (frame !== current) return
        current = null
        latest?.let { latest = null; start(it) }
    }

    private fun start(frame: ImageProxy) {
        current = frame
        val analyzer = analyzer
        val executor = executor
        if (analyzer == null || executor == null) return frame.close()
        try {
            executor.execute { analyzer.analyze(frame) }
        } catch (_: RejectedExecutionException) { // its executor was shut down
            frame.close()
        }
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
