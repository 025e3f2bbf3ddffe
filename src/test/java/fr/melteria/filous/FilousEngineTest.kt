/*
 * Unit tests of FilousEngine, fed faces directly on a 640×480 frame while advance moves the main
 * looper's clock; they check target choice, aim progress, the smile kept for a shot, untracked
 * faces and the bounds of chanceGood.
 */
package fr.melteria.filous

import android.graphics.Rect
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.vision.face.Face
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilousEngineTest {
    private val engine = FilousEngine(ApplicationProvider.getApplicationContext())

    init {
        advance(FilousEngine.COOLDOWN_MS)
    }

    /**
     * The lambda throws if the engine ever calls it, which fails the test.
     */
    private fun frame(vararg faces: Face) = engine.onFrame(faces.toList(), 640, 480) { error("no embedder here") }

    private val state get() = engine.state.value

    @Test
    fun theTargetIsTheNearestFaceInTheReticleOrOneCoveringTheCentre() {
        frame(face(1, x = 350), face(2, x = 330))
        // Centres are 30 and 10 px from x 320: the second, nearer one is the target, and the list
        // keeps the order of the faces passed in.
        assertEquals(listOf(false, true), state.faces.map { it.isTarget })

        // Its centre is 150 px off, past the reticle, but its box covers the frame's centre.
        frame(Face(Rect(310, 40, 630, 440), 3))
        assertEquals(listOf(true), state.faces.map { it.isTarget })
    }

    @Test
    fun theAimGrowsOverTheAimTimeAndRestartsWhenTheTargetChanges() {
        frame(face(1))
        advance(FilousEngine.AIM_MS / 2)
        frame(face(1))
        assertEquals(0.5f, state.aim)

        frame()
        assertNull(state.aim)
        frame(face(1))
        // Losing the target and finding it again restarts the aim at 0.
        assertEquals(0f, state.aim)
        advance(FilousEngine.AIM_MS / 2)
        frame(face(2))
        // Half the aim time has passed, but a new tracking id starts again at 0.
        assertEquals(0f, state.aim)
    }

    @Test
    fun theChanceComesFromTheBestSmileSeenOnTheTarget() {
        frame(face(1, smile = 0.9f))
        advance(FilousEngine.AIM_MS)
        frame(face(1, smile = 0.1f))
        // The shot keeps the 0.9 seen earlier, while targetSmile shows the current 0.1.
        assertEquals(0.9f, state.lastShot!!.smile)
        assertEquals(FilousEngine.chanceGood(0.9f), state.lastShot!!.chanceGood)
        assertEquals(0.1f, state.targetSmile)
    }

    @Test
    fun aFaceWithoutTrackingIdIsNewAtEveryShot() {
        repeat(2) {
            frame(face(null))
            advance(FilousEngine.COOLDOWN_MS)
            frame(face(null))
            assertFalse(state.lastShot!!.replay)
            frame()
        }
        // A face without an id is never recognised again, so two rounds count two people.
        assertEquals(2, state.people)
    }

    @Test
    fun theChanceOfGoodStaysBetweenAQuarterAndEightyFivePercent() {
        assertEquals(0.25f, FilousEngine.chanceGood(-1f))
        assertEquals(0.85f, FilousEngine.chanceGood(2f), 1e-6f)
        assertEquals(0.55f, FilousEngine.chanceGood(0.5f), 1e-6f)
    }
}
