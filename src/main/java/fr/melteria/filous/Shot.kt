package fr.melteria.filous

/** Un tir : verdict, n° de son (à partir de 1), déjà vu ou non, sourire et chance au moment du tir. */
data class Shot(
    val isGood: Boolean,
    val soundNumber: Int,
    val replay: Boolean,
    val smile: Float,
    val chanceGood: Float,
    val time: Long,
)
