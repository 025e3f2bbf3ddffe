package fr.melteria.filous

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheHudTheHintAndTheTrackingFallback() {
        listOf("FILOUS", "👥 0", "Nouveau photographe", "🔄", "Vise quelqu'un avec le rond jaune 🎯",
            "reconnaissance : suivi dans le cadre").forEach { rule.onNodeWithText(it).assertExists() }
    }
}
