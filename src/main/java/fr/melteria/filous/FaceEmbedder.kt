package fr.melteria.filous

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.google.mlkit.vision.face.Face

/**
 * « Vrai » ré-identification par empreinte faciale.
 *
 * Le détecteur ne garde qu'un [androidx.camera.core.ImageProxy] éphémère ; tout
 * calcul lourd (modèle TFLite) se fait donc ICI, à la demande, via une
 * image déjà « redressée » fournie par l'analyzer.
 *
 * - [FaceEmbedder.create] renvoie null si le modèle est absent →
 *   le moteur retombe sur le suivi seul.
 * - Déposer `assets/mobilefacenet.tflite` active l'empreinte.
 */
interface FaceEmbedder {
    val name: String
    /** Seuil de similarité au-dessus duquel deux visages = même personne. */
    val threshold: Float
    /** Indique si l'embedder veut le bitmap redressé pour la frame : épargne le coût de conversion systématique. */
    val needsBitmap: Boolean
    /** Null si le visage ne peut être calculé avec le contenu disponible. */
    fun embed(upright: Bitmap?, face: Face): FloatArray?
    fun similarity(a: FloatArray, b: FloatArray): Float

    companion object {
        /**
         * File name under assets/; its presence enables embedding.
         */
        const val MODEL_ASSET = "mobilefacenet.tflite"

        /**
         * Any failure while building the embedder gives null, and the engine then falls back to
         * tracking alone.
         */
        fun create(context: Context): FaceEmbedder? =
            runCatching { TfliteFaceEmbedder(context) }.getOrElse {
                Log.i("Filous", "Pas de modèle $MODEL_ASSET : suivi seul")
                null
            }
    }
}
