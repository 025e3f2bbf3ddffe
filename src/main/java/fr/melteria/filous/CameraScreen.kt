/*
 * Shows a full-screen CameraX preview and hands an image-analysis stream to a FaceAnalyzer built
 * on FilousEngine, whose state flow drives a canvas overlay and on-screen text. CameraScreen keeps
 * the engine and a single PreviewView across recompositions, rebinds the camera each time the
 * front/back toggle flips, and releases the engine only when the screen leaves composition.
 * Overlay maps face boxes from image pixels to the cropped preview, mirrored for the front camera.
 * It also draws an aiming circle sized by FilousEngine.RETICLE and a dwell arc starting at the top
 * that sweeps 360 × aim degrees, so aim 0.5 draws half a ring 14 px outside the circle.
 */
package fr.melteria.filous

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors

/**
 * Good and Bad are the ShotCard backgrounds; Yellow marks the title, the target face, the reticle
 * and the dwell arc.
 */
private val Good = Color(0xFF3DDC84)
private val Bad = Color(0xFFFF4F6D)
private val Yellow = Color(0xFFFFD23F)

@Composable
fun CameraScreen() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The application context keeps the remembered engine from holding the activity; the engine
    // lives until the Unit-keyed effect below releases it.
    val engine = remember { FilousEngine(context.applicationContext) }
    val ui by engine.state.collectAsState()
    // Key of the camera effect, so every toggle tears down the old binding and builds a new one.
    var useFront by remember { mutableStateOf(false) }

    // Remembered once so camera switches reuse the same surface; FILL_CENTER crops the frame to
    // fill the view, which is what Overlay's max-scale mapping reproduces.
    val previewView = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }

    // On each useFront change, the previous run's onDispose unbinds, stops its executor and closes
    // its analyzer before a fresh executor and analyzer are created here.
    DisposableEffect(useFront) {
        val executor = Executors.newSingleThreadExecutor()
        val analyzer = FaceAnalyzer(engine)
        val providerFuture = ProcessCameraProvider.getInstance(context)
        // The same selector goes to preview and analysis, so both streams request a 4:3 ratio
        // first and fall back automatically.
        val selector = ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
            .build()

        // Runs on the main thread once the provider future completes, possibly after later
        // recompositions.
        providerFuture.addListener({
            val provider = providerFuture.get()
            val preview = Preview.Builder()
                .setResolutionSelector(selector)
                .build()
                .also { it.setSurfaceProvider(previewView.surfaceProvider) }

            // KEEP_ONLY_LATEST drops frames that arrive while the single-threaded analyzer is
            // busy, so it always works on the newest frame.
            val analysis = ImageAnalysis.Builder()
                .setResolutionSelector(selector)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .also { it.setAnalyzer(executor, analyzer) }

            val cameraSelector =
                if (useFront) CameraSelector.DEFAULT_FRONT_CAMERA
                else CameraSelector.DEFAULT_BACK_CAMERA

            // Clears use cases from any earlier binding first; if bindToLifecycle throws, for
            // instance when the chosen lens is absent, the exception is swallowed and nothing
            // stays bound.
            provider.unbindAll()
            runCatching {
                provider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, analysis)
            }
        }, ContextCompat.getMainExecutor(context))

        onDispose {
            // Unbinding first stops frames from reaching the analyzer before its executor is shut
            // down and the analyzer is closed; get() blocks if the provider is not ready yet.
            runCatching { providerFuture.get().unbindAll() }
            executor.shutdown()
            analyzer.close()
        }
    }

    // Keyed on Unit, so the engine is released only when CameraScreen leaves composition, not on
    // camera switches.
    DisposableEffect(Unit) { onDispose { engine.release() } }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
        // Drawn over the preview; mirror follows the lens because the front preview is shown
        // flipped.
        Overlay(ui, mirror = useFront)

        // ── HUD haut ─────────────────────────────────────────────
        Row(
            Modifier.fillMaxWidth().safeDrawingPadding().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "FILOUS",
                fontSize = 26.sp,
                fontWeight = FontWeight.Black,
                color = Yellow,
                modifier = Modifier.weight(1f)
            )
            Pill("👥 ${ui.people}")
            Spacer(Modifier.width(8.dp))
            // Resets the engine state; the effect of the reset is defined in FilousEngine.
            FilledTonalButton(onClick = engine::reset) { Text("Nouveau photographe") }
            Spacer(Modifier.width(8.dp))
            FilledTonalButton(onClick = { useFront = !useFront }) { Text("🔄") }
        }

        // ── HUD bas ──────────────────────────────────────────────
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().safeDrawingPadding().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ui.targetSmile?.let {
                // toInt truncates, so a smile of 0.739 shows as 73 %; the second figure comes from
                // FilousEngine.chanceGood for the same smile value.
                Pill("😁 sourire ${(it * 100).toInt()} %  ·  chance bien ${(FilousEngine.chanceGood(it) * 100).toInt()} %")
            }
            Spacer(Modifier.height(10.dp))
            AnimatedVisibility(ui.lastShot != null, enter = scaleIn() + fadeIn(), exit = fadeOut()) {
                // The inner null check matters during the exit animation, when lastShot is already
                // null and the card content renders nothing while fading.
                ui.lastShot?.let { ShotCard(it) }
            }
            // Shown only when no shot exists, in the place the shot card otherwise occupies.
            if (ui.lastShot == null) Pill("Vise quelqu'un avec le rond jaune 🎯")
            Spacer(Modifier.height(6.dp))
            Text(
                "reconnaissance : ${ui.recognizer}",
                fontSize = 11.sp,
                color = Color.White.copy(alpha = .5f)
            )
        }
    }
}

@Composable
private fun ShotCard(shot: Shot) {
    val color = if (shot.isGood) Good else Bad
    Column(
        Modifier.background(color, RoundedCornerShape(24.dp)).padding(horizontal = 28.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            if (shot.isGood) "😇 BIEN !" else "😈 PAS BIEN !",
            fontSize = 32.sp,
            fontWeight = FontWeight.Black,
            color = Color.White
        )
        // A replayed shot names the reused sound number instead of showing its chance.
        Text(
            if (shot.replay) "Déjà vu ! Même son n°${shot.soundNumber} 🔁"
            else "Son n°${shot.soundNumber} · chance bien ${(shot.chanceGood * 100).toInt()} %",
            fontSize = 14.sp,
            color = Color.White
        )
    }
}

@Composable
private fun Pill(text: String) {
    // RoundedCornerShape(50) is a percentage, giving a capsule whatever the text length.
    Text(
        text,
        modifier = Modifier
            .background(Color.Black.copy(alpha = .55f), RoundedCornerShape(50))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = Color.White,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun Overlay(ui: UiState, mirror: Boolean) {
    Canvas(Modifier.fillMaxSize()) {
        val W = size.width
        val H = size.height
        // A zero width means no frame size is known yet; it also avoids an infinite scale below.
        if (ui.imageWidth == 0) return@Canvas

        // Mapping image (sans rotation) → écran (FILL_CENTER)
        val scale = maxOf(W / ui.imageWidth, H / ui.imageHeight)
        // Example: a 1080×2400 screen and a 640×480 frame give scale = max(1.6875, 5.0) = 5.0, a
        // 3200×2400 image, dx = (1080 − 3200) / 2 = −1060 and dy = 0, so the sides are cropped
        // evenly.
        val dx = (W - ui.imageWidth * scale) / 2f
        val dy = (H - ui.imageHeight * scale) / 2f
        // Mirroring reflects the already mapped x across the screen width, which swaps a box's
        // left and right edges.
        fun x(v: Int) = if (mirror) W - (v * scale + dx) else v * scale + dx
        fun y(v: Int) = v * scale + dy

        ui.faces.forEach { face ->
            val l = minOf(x(face.box.left), x(face.box.right))
            // min and max restore left < right after a mirror swap, keeping the rectangle width
            // positive.
            val r = maxOf(x(face.box.left), x(face.box.right))
            val color = if (face.isTarget) Yellow else Color.White.copy(alpha = .6f)
            drawRoundRect(
                color = color,
                topLeft = Offset(l, y(face.box.top)),
                size = Size(r - l, y(face.box.bottom) - y(face.box.top)),
                cornerRadius = CornerRadius(24f),
                style = Stroke(width = if (face.isTarget) 8f else 3f)
            )
        }

        // ── Rond de visée ────────────────────────────────────────
        val cx = W / 2f
        val cy = H / 2f
        // Scaled by the same factor as the image, so with the 640×480 frame above the radius is
        // 480 × RETICLE × 5 screen pixels; centred on the screen, which is also the image centre
        // because cropping is symmetric.
        val radius = minOf(ui.imageWidth, ui.imageHeight) * FilousEngine.RETICLE * scale
        drawCircle(Yellow.copy(alpha = .8f), radius, Offset(cx, cy), style = Stroke(5f))
        // viseur
        drawLine(Yellow, Offset(cx - 24f, cy), Offset(cx + 24f, cy), strokeWidth = 4f)
        drawLine(Yellow, Offset(cx, cy - 24f), Offset(cx, cy + 24f), strokeWidth = 4f)

        // Jauge de dwell
        ui.aim?.let { p ->
            drawArc(
                color = Yellow,
                startAngle = -90f,
                sweepAngle = 360f * p,
                useCenter = false,
                topLeft = Offset(cx - radius - 14f, cy - radius - 14f),
                size = Size((radius + 14f) * 2, (radius + 14f) * 2),
                style = Stroke(width = 12f)
            )
        }
    }
}
