// Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served): it finds the
// faces that the stand-in camera's frame carries, as the options allow.
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect
import androidx.camera.core.FrameImage
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

object FaceDetection {
    fun getClient(options: FaceDetectorOptions) = FaceDetector(options)
}

class FaceDetectorOptions private constructor(
    private val classificationMode: Int,
    private val landmarkMode: Int,
    private val minFaceSize: Float,
    private val tracking: Boolean,
) {
    class Builder {
        private var classificationMode = NONE
        private var landmarkMode = NONE
        private var minFaceSize = 0.1f
        private var tracking = false

        /** The stand-in finds every face alike, whatever the mode. */
        fun setPerformanceMode(mode: Int) = this
        fun setClassificationMode(mode: Int) = apply { classificationMode = mode }
        fun setLandmarkMode(mode: Int) = apply { landmarkMode = mode }
        fun setMinFaceSize(size: Float) = apply { minFaceSize = size }
        fun enableTracking() = apply { tracking = true }
        fun build() = FaceDetectorOptions(classificationMode, landmarkMode, minFaceSize, tracking)
    }

    /** What a detector with these options reports of [face] in an image [width] wide, or null if too small. */
    internal fun detect(face: Face, width: Int): Face? = face.takeIf { it.boundingBox.width() >= minFaceSize * width }?.let {
        Face(
            it.boundingBox,
            it.trackingId.takeIf { tracking },
            it.smilingProbability.takeIf { classificationMode == CLASSIFICATION_MODE_ALL },
            it.headEulerAngleY,
            it.headEulerAngleZ,
            if (landmarkMode == LANDMARK_MODE_ALL) it.landmarks else emptyList(),
        )
    }

    companion object {
        private const val NONE = 1
        const val PERFORMANCE_MODE_FAST = 1
        const val LANDMARK_MODE_ALL = 2
        const val CLASSIFICATION_MODE_ALL = 2
    }
}

class FaceDetector internal constructor(private val options: FaceDetectorOptions) {
    @Volatile
    private var closed = false

    fun process(image: InputImage): Task<List<Face>> {
        if (closed) return Tasks.forException(IllegalStateException("The detector is closed"))
        val width = if (image.rotationDegrees % 180 == 0) image.width else image.height
        val seen = (image.mediaImage as? FrameImage)?.faces.orEmpty()
        return Tasks.forResult(seen.mapNotNull { options.detect(it, width) })
    }

    fun close() {
        closed = true
    }
}

/** A face as the detector reports it, in upright image coordinates. */
class Face(
    val boundingBox: Rect,
    val trackingId: Int? = null,
    val smilingProbability: Float? = null,
    val headEulerAngleY: Float = 0f,
    val headEulerAngleZ: Float = 0f,
    internal val landmarks: List<FaceLandmark> = emptyList(),
) {
    fun getLandmark(type: Int) = landmarks.firstOrNull { it.landmarkType == type }
}

class FaceLandmark(val landmarkType: Int, val position: PointF) {
    companion object {
        const val LEFT_EYE = 4
        const val RIGHT_EYE = 10
    }
}
