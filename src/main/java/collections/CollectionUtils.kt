/*
 * Copies and sorts iterables into lists and sets, taking a cheaper path when the input is a
 * Collection whose size is known. Results of size zero or one come from emptyList/listOf or
 * emptySet/setOf, while larger results are fresh copies, with sets presized through mapCapacity.
 */
package collections

@Suppress("UNCHECKED_CAST")
fun <T> Iterable<T>.sortedWith(
    comparator: Comparator<in T>
): List<T> {
    if (this is Collection) {
        // Copies into an array and sorts that array in place, so the receiver is never reordered;
        // asList then wraps the array without a second copy.
        return if (size <= 1) this.toList() else (toTypedArray<Any?>() as Array<T>).apply { sortWith(comparator) }.asList()
    }
    return toMutableList().apply { sortWith(comparator) }
}

fun <T> Iterable<T>.toList(): List<T> {
    if (this is Collection) {
        return when (size) {
            0 -> emptyList()
            1 -> listOf(if (this is List) this[0] else iterator().next())
            else -> this.copyToMutableList()
        }
    }
    return with<MutableList<T>, List<T>>(toMutableList()) {
        when (size) {
            0 -> emptyList()
            1 -> listOf(this[0])
            else -> this
        }
    }
}

fun <T> Iterable<T>.toMutableList(): MutableList<T> {
    if (this is Collection<T>) return this.copyToMutableList()
    return this.toCollection(ArrayList<T>())
}

fun <T> Collection<T>.copyToMutableList(): MutableList<T> {
    return ArrayList(this)
}

fun <T> Iterable<T>.toSet(): Set<T> {
    if (this is Collection) {
        return when (size) {
            0 -> emptySet()
            1 -> setOf(if (this is List) this[0] else iterator().next())
            else -> this.toCollection(LinkedHashSet<T>(mapCapacity(size)))
        }
    }
    return toCollection(LinkedHashSet<T>()).optimizeReadOnlySet()
}

fun <T, C : MutableCollection<in T>> Iterable<T>.toCollection(destination: C): C {
    for (item in this) {
        destination.add(item)
    }
    return destination
}

@PublishedApi
internal fun <T> MutableSet<T>.optimizeReadOnlySet() = when (size) {
    0 -> emptySet()
    1 -> setOf(iterator().next())
    else -> this
}

/**
 * Picks an initial hash capacity that holds expectedSize entries under a 0.75 load factor: 8 gives
 * 8 / 0.75 + 1 = 11.67, truncated to 11; 2 gives 3; sizes from 2^30 upward get Int.MAX_VALUE.
 */
fun mapCapacity(expectedSize: Int): Int = when {
    expectedSize < 3 -> expectedSize + 1
    expectedSize < INT_MAX_POWER_OF_TWO -> ((expectedSize / 0.75f) + 1.0f).toInt()
    else -> Int.MAX_VALUE // any large value
}

private const val INT_MAX_POWER_OF_TWO: Int = Int.MAX_VALUE / 2 + 1
