// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle is not served): it
// binds use cases to a lens of StandInCamera, the stand-in for the camera device.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.StandInCamera
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    /** The lens runs the use cases while [owner] is at least started. */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) =
        StandInCamera.bind(owner, selector, useCases.toList())

    fun unbindAll() = StandInCamera.unbind()

    companion object {
        private val instance = ProcessCameraProvider()

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
