package fr.melteria.filous

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceLandmark
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.sqrt
import org.tensorflow.lite.Interpreter

/**
 * Empreinte faciale via MobileFaceNet (TFLite).
 *
 * Le modèle ne voit jamais une image complète : on lui fournit un visage recadré,
 * aligné (yeux horizontaux) et lissé à la taille d'entrée du modèle. Sortie : un vecteur
 * L2-normalisé. Deux photos d'un même visage donnent des vecteurs proches, mesurés par
 * le cosinus.
 */
class TfliteFaceEmbedder(context: Context) : FaceEmbedder {

    override val name = "MobileFaceNet"
    override val needsBitmap = true

    // Cosinus au-dessus duquel deux vecteurs sont jugés « la même personne ».
    override val threshold = 0.60f

    private val interpreter: Interpreter
    private val inputSize: Int
    private val input: ByteBuffer
    private val output: Array<FloatArray>

    init {
        val model = context.assets.openFd(FaceEmbedder.MODEL_ASSET).use { fd ->
            FileInputStream(fd.fileDescriptor).use {
                it.channel.map(FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength)
            }
        }
        interpreter = Interpreter(model, Interpreter.Options().setNumThreads(2))

        val inShape = interpreter.getInputTensor(0).shape()
        // Index 1 is taken as both width and height, so the input is assumed square.
        inputSize = inShape[1]
        // The buffer holds 4 bytes per float. A [1, 112, 112, 3] shape would need 150528 bytes.
        input = ByteBuffer.allocateDirect(4 * inShape.fold(1) { a, b -> a * b }).order(ByteOrder.nativeOrder())

        val outShape = interpreter.getOutputTensor(0).shape()
        output = Array(outShape[0]) { FloatArray(outShape[1]) }
    }

    override fun embed(upright: Bitmap?, face: Face): FloatArray? {
        upright ?: return null
        // Photo de profil : pas d'alignement fiable, donc pas d'empreinte plutôt qu'une
        // empreinte aléatoire.
        if (abs(face.headEulerAngleY) > 30f) return null
        val box = face.boundingBox
        // Visage trop petit : le recadrage ne serait que du flou agrandi.
        if (box.width() < 48) return null

        // Alignement sur les yeux (Left/RightEye) pour garantir l'horizontalité, ramené dans
        // [-90°, 90°]. Repli sur l'angle Z de la tête si un repère manque.
        val le = face.getLandmark(FaceLandmark.LEFT_EYE)?.position
        val re = face.getLandmark(FaceLandmark.RIGHT_EYE)?.position
        val angleDeg: Float
        if (le != null && re != null) {
            var a = Math.toDegrees(atan2((re.y - le.y).toDouble(), (re.x - le.x).toDouble())).toFloat()
            // Folds the eye angle into [-90°, 90°] so that swapped eye landmarks never turn the
            // face upside down. For example, atan2(0, -60) gives 180°, which becomes 0°.
            if (a > 90f) a -= 180f else if (a < -90f) a += 180f
            angleDeg = a
        } else {
            angleDeg = -face.headEulerAngleZ
        }
        // The larger side sets the scale so the whole box fits in the square. For example, a
        // 80×100 box with inputSize 112 gives scale 1.12.
        val crop = max(box.width(), box.height()).toFloat()

        val scale = inputSize / crop

        // Centre de la bbox ramené au centre du carré, on dé-penche, on normalise la taille
        // du visage vers inputSize.
        val m = Matrix().apply {
            // Each post* call applies after the previous one, so this order rotates and scales
            // around the box center. Reordering would pivot around the bitmap origin.
            postTranslate(-box.exactCenterX(), -box.exactCenterY())
            postRotate(-angleDeg)
            postScale(scale, scale)
            postTranslate(inputSize / 2f, inputSize / 2f)
        }
        val aligned = Bitmap.createBitmap(inputSize, inputSize, Bitmap.Config.ARGB_8888)
        Canvas(aligned).drawBitmap(upright, m, Paint(Paint.FILTER_BITMAP_FLAG))

        // Normalisation (x - 127.5)/128, canaux dans l'ordre RGB.
        val px = IntArray(inputSize * inputSize)
        aligned.getPixels(px, 0, inputSize, 0, 0, inputSize, inputSize)
        input.rewind()
        for (p in px) {
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            input.putFloat((r - 127.5f) / 128f)
            input.putFloat((g - 127.5f) / 128f)
            input.putFloat((b - 127.5f) / 128f)
        }
        // Complète le tampon d'entrée par des zéros.
        while (input.hasRemaining()) input.putFloat(0f)
        // This rewind lets the interpreter read from the start of the buffer.
        input.rewind()

        interpreter.run(input, output)
        // The interpreter reuses output on every call, and normalize works in place, so this copy
        // keeps the returned vector independent.
        return normalize(output[0].copyOf())
    }

    override fun similarity(a: FloatArray, b: FloatArray): Float {
        var dot = 0f
        for (i in a.indices) dot += a[i] * b[i]
        return dot   // déjà L2-normalisé → produit scalaire = cosinus
    }

    private fun normalize(v: FloatArray): FloatArray {
        var sum = 0f
        for (x in v) sum += x * x
        // The floor avoids dividing by zero when the output is all zeros.
        val norm = sqrt(sum).coerceAtLeast(1e-6f)
        for (i in v.indices) v[i] /= norm
        return v
    }
}
