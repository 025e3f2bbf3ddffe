package fr.melteria.filous

import android.graphics.Rect

/** Un visage détecté, en repère image (avant mise à l'échelle par l'affichage). */
data class FaceBox(val box: Rect, val isTarget: Boolean)
