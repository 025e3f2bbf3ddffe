/*
 * Entry activity: when the camera permission is not granted it requests it with code 0, then sets
 * CameraScreen as content at once, without waiting for the user's answer.
 */
package fr.melteria.filous

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 0)
        }
        setContent { CameraScreen() }
    }
}
