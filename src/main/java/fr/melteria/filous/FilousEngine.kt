package fr.melteria.filous

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import com.google.mlkit.vision.face.Face
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * Moteur sans Android UI. La détection faciale suffit le plus du temps ; l'empreinte n'est utilisée que pour REconnaître après une perte de suivi.
 * Règles :
 *  - un seul visage à viser : le plus proche du centre du cadre (réticule).
 *  - verrouillage : la cible doit se POSER au centre [AIM_MS] avant de tirer.
 *  - même personne (suivi, ou [FaceEmbedder] s'il y a un modèle) → même son
 *    et même verdict, déterminés à la PREMIÈRE rencontre. Le hasard ne joue
 *    que pour les nouveaux visages ; le sourire (maximum observé) n'influe
 *    que sur la chance d'un nouveau visage.
 *  - son = shuffle bags (tourne avant de se répéter).
 *  - un seul tir par cible ; [COOLDOWN_MS] au minimum entre deux tirs.
 */
class FilousEngine(context: Context) {

    private val sounds = SoundBank(context)
    private val embedder: FaceEmbedder? = FaceEmbedder.create(context)

    private class Person(
        val embeddings: MutableList<FloatArray>, // FloatArray a equals/hashCode par REFERENCE
        val isGood: Boolean,
        val sound: Int,
    ) {
        // Keeps the first embedding plus at most the five most recent: on the seventh add, index 1
        // is dropped.
        fun learn(e: FloatArray) {
            embeddings.add(e)
            // on garde toujours la première empreinte, on oublie la plus ancienne des suivantes
            if (embeddings.size > 6) embeddings.removeAt(1)
        }
    }

    private val people = mutableListOf<Person>()
    /**
     * Lets later shots at the same tracked face skip embedding.
     */
    private val byTracking = HashMap<Int, Person>()

    private val _state = MutableStateFlow(
        UiState(recognizer = embedder?.name ?: "suivi dans le cadre")
    )
    val state: StateFlow<UiState> = _state

    private val goodBag = ShuffleBag(sounds.goodCount)
    private val badBag = ShuffleBag(sounds.badCount)

    private var targetId: Int? = null
    private var targetSince = 0L
    private var bestSmile = 0f
    private var fired = false
    private var lastShotAt = 0L

    /** @param bitmap image redressée, construite seulement si l'embedder l'exige. */
    @Synchronized
    fun onFrame(faces: List<Face>, w: Int, h: Int, bitmap: () -> Bitmap) {
        // Monotonic clock, so aim and cooldown timings ignore wall-clock changes.
        val now = SystemClock.elapsedRealtime()
        val cx = w / 2f; val cy = h / 2f
        // Reticle radius is 22% of the shorter side: 105.6 px for 480x640.
        val reticle = min(w, h) * RETICLE

        // --- cible : le visage le plus proche du centre, dans le réticule ou couvrant le centre ---
        val target = faces
            .map { it to hypot(it.boundingBox.exactCenterX() - cx,
                               it.boundingBox.exactCenterY() - cy) }
            .filter { (face, d) -> d < reticle || face.boundingBox.contains(cx.toInt(), cy.toInt()) }
            .minByOrNull { it.second }?.first

        // un visage sans id de suivi prend -1
        val id = target?.let { it.trackingId ?: -1 }
        // id is null when there is no target, so losing the target also restarts the aim timer.
        if (id != targetId) {
            // nouvelle cible : on repart de zéro
            targetId = id
            targetSince = now
            fired = false
            bestSmile = 0f
        }

        // sourire : on garde le maximum observé sur la cible
        target?.smilingProbability?.let { bestSmile = max(bestSmile, it) }

        // --- verrouillage puis tir unique ---
        var lastShot = _state.value.lastShot
        // Needs the target held for AIM_MS without having fired, and COOLDOWN_MS since any shot.
        if (target != null && !fired && now - targetSince >= AIM_MS && now - lastShotAt >= COOLDOWN_MS) {
            fired = true
            lastShotAt = now
            lastShot = fire(target, bitmap, now)
        }

        // aim grows from 0 to 1 over AIM_MS: 300 ms on target gives 0.5.
        _state.value = _state.value.copy(
            imageWidth = w, imageHeight = h,
            faces = faces.map { FaceBox(it.boundingBox, it === target) },
            aim = if (target != null) ((now - targetSince).toFloat() / AIM_MS).coerceAtMost(1f) else null,
            targetSmile = target?.smilingProbability,
            lastShot = lastShot,
            people = people.size,
        )
    }

    private fun fire(face: Face, bitmap: () -> Bitmap, now: Long): Shot {
        val trackId = face.trackingId
        var person: Person? = trackId?.let { byTracking[it] }
        var remembered = person != null

        if (person == null) {
            // The bitmap lambda runs only when the embedder asks for it, sparing the conversion
            // otherwise.
            val emb = embedder?.let { it.embed(if (it.needsBitmap) bitmap() else null, face) }
            if (emb != null) {
                // A person with no stored embeddings scores -1.
                val best = people.map { p -> p to (p.embeddings.maxOfOrNull { embedder.similarity(emb, it) } ?: -1f) }
                    .maxByOrNull { it.second }
                if (best != null && best.second >= embedder.threshold) {
                    person = best.first; remembered = true
                }
            }
            if (person == null) {
                // chanceGood maps 0..1 to 0.25..0.85: a smile of 0.5 gives 0.55.
                val isGood = Random.nextFloat() < chanceGood(bestSmile)
                val sound = (if (isGood) goodBag else badBag).next()
                val p = Person(mutableListOf<FloatArray>().also { list -> emb?.let { list.add(it) } }, isGood, sound)
                people.add(p)
                person = p
            } else if (emb != null) {
                person.learn(emb)
            }
            // Ties this tracking id to the person so later shots skip the lookup.
            if (trackId != null) byTracking[trackId] = person
        }

        // person is set by here, either found above or just created.
        val p = person!!
        sounds.play(p.isGood, p.sound)
        return Shot(p.isGood, p.sound + 1, remembered, bestSmile, chanceGood(bestSmile), now)
    }

    @Synchronized
    fun reset() {
        // Stored people and the tracking links are dropped, so every face is treated as new
        // afterwards.
        people.clear(); byTracking.clear(); targetId = null; fired = false
        _state.value = _state.value.copy(lastShot = null, people = 0)
    }

    fun release() = sounds.release()

    companion object {
        const val RETICLE = 0.22f
        const val AIM_MS = 600L
        const val COOLDOWN_MS = 1200L

        /** Probabilité de "Bon son" : souriant → plutôt bon, grimaçant → plutôt méchant. */
        fun chanceGood(smile: Float): Float = (0.25f + smile.coerceIn(0f, 1f) * 0.60f)
    }
}
