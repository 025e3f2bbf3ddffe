package fr.melteria.filous

import android.graphics.Rect
import android.os.Looper
import com.google.mlkit.vision.face.Face
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A face of 100×100 centred on ([x], [y]) in a 640×480 frame, whose centre is (320, 240). */
internal fun face(id: Int?, x: Int = 320, y: Int = 240, smile: Float = 0.5f) =
    Face(Rect(x - 50, y - 50, x + 50, y + 50), id, smile)

/** Moves the clock on by [ms], running what the main looper has due by then. */
internal fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
