/*
 * Checks that ShuffleBag gives each index once per round and that SoundBank.play picks by set and
 * index, read back through the SoundPool's Robolectric shadow.
 */
package fr.melteria.filous

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SoundsTest {
    @Test
    fun theShuffleBagGivesEveryIndexOnceBeforeAnyRepeat() {
        val bag = ShuffleBag(3)
        // Three rounds of three draws each sort to 0, 1, 2, so no index repeats within a round.
        repeat(3) { assertEquals(listOf(0, 1, 2), List(3) { bag.next() }.sorted()) }
    }

    @Test
    fun playGivesTheIndexedSoundOfTheGoodOrBadSet() {
        val bank = SoundBank(ApplicationProvider.getApplicationContext())
        bank.play(true, 1)
        bank.play(false, 0)
        val pool = shadowOf(bank.pool)
        assertTrue(pool.wasResourcePlayed(R.raw.good2))
        assertTrue(pool.wasResourcePlayed(R.raw.bad1))
        assertFalse(pool.wasResourcePlayed(R.raw.good1))
    }
}
