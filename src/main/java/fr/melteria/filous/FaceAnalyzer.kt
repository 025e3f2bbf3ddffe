/*
 * Runs ML Kit face detection on each CameraX analysis frame and passes the faces and the upright
 * frame size to the engine. The upright bitmap is handed over as a lambda, so the conversion and
 * rotation only happen if the engine calls it during onFrame, while the proxy is still open. Any
 * failed frame is skipped.
 */
package fr.melteria.filous

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.annotation.OptIn
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions

/**
 * Bridge CameraX → ML Kit → [FilousEngine].
 */
class FaceAnalyzer(private val engine: FilousEngine) : ImageAnalysis.Analyzer {

    private val detector: FaceDetector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .setMinFaceSize(0.12f)
            .enableTracking()
            .build()
    )

    @OptIn(ExperimentalGetImage::class)
    override fun analyze(proxy: ImageProxy) {
        try {
            val media = proxy.image ?: return
            val rotation = proxy.imageInfo.rotationDegrees
            val image = InputImage.fromMediaImage(media, rotation)
            // Blocks until detection finishes, so the proxy is still open when the engine runs.
            val faces = Tasks.await(detector.process(image))
            // At 90 or 270 degrees the sides swap: a 640x480 buffer gives w=480, h=640.
            val (w, h) = if (rotation % 180 == 0) proxy.width to proxy.height
                         else proxy.height to proxy.width

            // Bitmap n'est construit QUE si besoin d'empreinte (lazy dans le moteur).
            engine.onFrame(faces, w, h) { uprightBitmap(proxy, rotation) }
        } catch (_: Exception) {
            // frame foireuse : on saute, la suivante arrive
        } finally {
            // Runs on every path, including the early return when there is no image.
            proxy.close()
        }
    }

    private fun uprightBitmap(proxy: ImageProxy, rotation: Int): Bitmap {
        val bmp = proxy.toBitmap()
        // An unrotated frame needs no copy.
        if (rotation == 0) return bmp
        val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
    }

    fun close() = detector.close()
}
