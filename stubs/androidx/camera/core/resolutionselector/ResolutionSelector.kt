// Stand-in for CameraX's resolution selection (not served): the stand-in camera's frames come at
// the size a test or a run gives, so the choice is only carried.
package androidx.camera.core.resolutionselector

class AspectRatioStrategy private constructor() {
    companion object {
        val RATIO_4_3_FALLBACK_AUTO_STRATEGY = AspectRatioStrategy()
    }
}

class ResolutionSelector private constructor() {
    class Builder {
        fun setAspectRatioStrategy(strategy: AspectRatioStrategy) = this
        fun build() = ResolutionSelector()
    }
}
