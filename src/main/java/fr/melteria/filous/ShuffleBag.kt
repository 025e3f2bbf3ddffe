package fr.melteria.filous

/** Tire chaque index de 0 à size-1 une fois, dans le désordre, avant de recommencer. */
class ShuffleBag(private val size: Int) {
    private val left = ArrayDeque<Int>()

    fun next(): Int {
        if (left.isEmpty()) left.addAll((0 until size).shuffled())
        return left.removeFirst()
    }
}
