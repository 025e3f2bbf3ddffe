/*
 * Loads three good and three bad raw sounds into one SoundPool of at most two streams; play picks
 * the good or bad list by isGood, and its index must be below goodCount or badCount.
 */
package fr.melteria.filous

import android.content.Context
import android.media.SoundPool

/** Les sons « bien » et « pas bien » (res/raw), joués par un [SoundPool]. */
class SoundBank(context: Context) {
    internal val pool: SoundPool = SoundPool.Builder().setMaxStreams(2).build()
    private val good = listOf(R.raw.good1, R.raw.good2, R.raw.good3).map { pool.load(context, it, 1) }
    private val bad = listOf(R.raw.bad1, R.raw.bad2, R.raw.bad3).map { pool.load(context, it, 1) }

    val goodCount get() = good.size
    val badCount get() = bad.size

    fun play(isGood: Boolean, index: Int) {
        pool.play((if (isGood) good else bad)[index], 1f, 1f, 1, 0, 1f)
    }

    fun release() = pool.release()
}
