package fr.melteria.filous

/** État affiché par l'aperçu caméra. */
data class UiState(
    val imageWidth: Int = 0,
    val imageHeight: Int = 0,
    val faces: List<FaceBox> = emptyList(),
    val aim: Float? = null,
    val targetSmile: Float? = null,
    val lastShot: Shot? = null,
    val people: Int = 0,
    val recognizer: String = "",     // nom du modèle de reconnaissance
)
