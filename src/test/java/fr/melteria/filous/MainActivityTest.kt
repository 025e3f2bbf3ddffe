/*
 * Runs the whole app through its activity: StandInCamera.frame pushes frames carrying faces into
 * the bound ImageAnalysis, advance moves the main looper's clock, and the Compose rule reads the
 * screen's texts. Each test covers one behaviour: the start screen, aiming, firing and its
 * cooldown, a known tracking id, reset, lens switching and unbinding on destroy.
 */
package fr.melteria.filous

import android.Manifest
import androidx.camera.core.CameraSelector
import androidx.camera.core.StandInCamera
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.face.Face
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun startDevice() {
        // The device's start-up runs ML Kit's provider once per process, and has been up past the
        // first cooldown.
        if (runCatching { MlKitContext.getInstance() }.isFailure) Robolectric.setupContentProvider(MlKitInitProvider::class.java)
        advance(FilousEngine.COOLDOWN_MS)
    }

    private fun frame(vararg faces: Face, rotation: Int = 0) {
        // frame returns false when no ImageAnalysis is bound to a started lifecycle or the frame
        // is not closed within 10 s, so a lost frame fails the test here.
        assertTrue(StandInCamera.frame(640, 480, rotation, faces.toList()))
    }

    /** Aims at [face] until the engine may fire, then returns the card's sound line. */
    private fun shoot(face: Face): String {
        frame(face)
        advance(FilousEngine.AIM_MS)
        frame(face)
        // This matches both the new sound line and the déjà-vu line, since both hold n°.
        return text("n°")
    }

    /** The text of the node holding [part]; waiting for the UI to be idle moves the clock on by a few frames. */
    private fun text(part: String) =
        rule.onNodeWithText(part, substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    private fun verdict() = text("BIEN !")

    private fun gone(part: String) = rule.onNodeWithText(part, substring = true).assertDoesNotExist()

    @Test
    fun startAsksForTheCameraAndShowsTheHudTheHintAndTheTrackingFallback() {
        rule.activityRule.scenario.onActivity {
            assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(it).lastRequestedPermission.requestedPermissions)
        }
        listOf("FILOUS", "👥 0", "Nouveau photographe", "🔄", "Vise quelqu'un avec le rond jaune 🎯",
            "reconnaissance : suivi dans le cadre").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun aimingAtAFaceUnderTheReticleShowsItsSmileAndChance() {
        frame(face(1, smile = 0.5f))
        // The chance is shown as a truncated whole percent, hence toInt.
        text("😁 sourire 50 %  ·  chance bien ${(FilousEngine.chanceGood(0.5f) * 100).toInt()} %")

        // Outside the reticle (106 px) and off the centre: no target.
        frame(face(1, x = 320 + 120))
        gone("sourire")

        // A 90° frame is upright 480×640, centre (240, 320): only with sides swapped is this face aimed at.
        frame(face(1, x = 240, y = 320), rotation = 90)
        text("sourire")
    }

    @Test
    fun holdingTheTargetFiresOnceAfterTheAimAndNotWithinTheCooldown() {
        frame(face(1))
        advance(FilousEngine.AIM_MS - 1)
        frame(face(1))
        // One millisecond short of AIM_MS, nothing fires.
        gone("Son n°")

        advance(1)
        frame(face(1))
        // Sound numbers 1 to 3 match the three sounds of each set.
        assertTrue(text("Son n°").matches(Regex("Son n°[1-3] · chance bien \\d+ %")))
        verdict()
        text("👥 1")

        // A new target held for the aim, but within 1200 ms of the shot: nothing fires until then.
        frame(face(2))
        advance(FilousEngine.AIM_MS)
        frame(face(2))
        text("👥 1")
        // Together with the earlier AIM_MS, this reaches COOLDOWN_MS after the shot, and the
        // second person is counted.
        advance(FilousEngine.COOLDOWN_MS - FilousEngine.AIM_MS)
        frame(face(2))
        text("👥 2")
    }

    @Test
    fun theSameTrackingIdGetsItsFirstVerdictAndSoundAgain() {
        val first = shoot(face(1))
        val verdict = verdict()
        // An empty frame drops the target, so the next shot aims afresh.
        frame()
        advance(FilousEngine.COOLDOWN_MS)

        val again = shoot(face(1))
        // take(1) keeps the single digit after n°, which is enough since numbers run from 1 to 3.
        assertEquals("Déjà vu ! Même son n°${first.substringAfter("n°").take(1)} 🔁", again)
        assertEquals(verdict, verdict())
        text("👥 1")

        frame()
        advance(FilousEngine.COOLDOWN_MS)
        assertTrue(shoot(face(2)).startsWith("Son n°"))
        text("👥 2")
    }

    @Test
    fun newPhotographerForgetsEveryone() {
        shoot(face(1))
        rule.onNodeWithText("Nouveau photographe").performClick()
        rule.onNodeWithText("👥 0").assertExists()
        // The button also clears the last verdict from the card.
        gone("BIEN !")

        advance(FilousEngine.COOLDOWN_MS)
        // The same tracking id now counts as new.
        assertTrue(shoot(face(1)).startsWith("Son n°"))
        text("👥 1")
    }

    @Test
    fun switchingBindsTheOtherLensAndFramesStillArrive() {
        assertSame(CameraSelector.DEFAULT_BACK_CAMERA, StandInCamera.boundLens)
        rule.onNodeWithText("🔄").performClick()
        // Lets the click's recomposition rebind the camera before the lens is read.
        rule.waitForIdle()
        assertSame(CameraSelector.DEFAULT_FRONT_CAMERA, StandInCamera.boundLens)
        frame(face(1))
        text("sourire")

        rule.onNodeWithText("🔄").performClick()
        rule.waitForIdle()
        assertSame(CameraSelector.DEFAULT_BACK_CAMERA, StandInCamera.boundLens)
    }

    @Test
    fun leavingTheScreenUnbindsTheCamera() {
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertNull(StandInCamera.boundLens)
        // With no binding left, a frame finds no analysis and is refused.
        assertFalse(StandInCamera.frame(640, 480, 0, listOf(face(1))))
    }
}
