/*
 * Tests collection helpers. app.collections.toArray and toTypedArray run against a collection
 * whose size() disagrees with its iterator, and they must follow the elements. Kotlin's copy
 * functions run both on real collections and on plain Iterables that have no size. mapCapacity is
 * checked to keep a load factor below three quarters.
 */
package collections

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CollectionsTest {
    /** A collection whose size() is not the number of elements it iterates. */
    class Misreported(private val items: List<Any?>, override val size: Int) : AbstractCollection<Any?>() {
        override fun iterator() = items.iterator()
    }

    /**
     * An Iterable with no size, so copies cannot presize and must just iterate.
     */
    private fun plain(vararg items: Int) = Iterable { items.iterator() }

    @Test
    fun toArrayAndToTypedArrayFollowTheElementsNotTheReportedSize() {
        // Reports 1 but yields 3, and all 3 elements are kept.
        assertArrayEquals(arrayOf(1, 2, 3), app.collections.toArray(Misreported(listOf(1, 2, 3), 1)))
        // Reports 5 but yields 2, and the array has length 2, not 5.
        assertArrayEquals(arrayOf(1, 2), app.collections.toArray(Misreported(listOf(1, 2), 5)))
        assertEquals(0, app.collections.toArray(Misreported(emptyList(), 2)).size)

        val roomy = arrayOfNulls<Any>(4).also { it.fill("old") }
        // The given array has room, so it is filled in place and returned itself.
        assertSame(roomy, app.collections.toTypedArray(Misreported(listOf(1, 2), 3), roomy))
        // The slot after the last element becomes null, and later slots keep their old value.
        assertArrayEquals(arrayOf(1, 2, null, "old"), roomy)
        // The one-slot array is too small for 3 elements, so a new array is expected.
        assertArrayEquals(arrayOf(1, 2, 3), app.collections.toTypedArray(Misreported(listOf(1, 2, 3), 1), arrayOfNulls(1)))
        val small = arrayOf<Any?>("old")
        // Nothing is iterated, but the one slot fits, so only the null marker is written into it.
        assertArrayEquals(arrayOf<Any?>(null), app.collections.toTypedArray(Misreported(emptyList(), 1), small))
    }

    @Test
    fun copiesWorkOnCollectionsAndPlainIterables() {
        assertEquals(listOf(3, 1, 2), plain(3, 1, 2).toList())
        assertEquals(listOf(7), plain(7).toList())
        assertEquals(emptyList<Int>(), plain().toList())
        assertEquals(listOf(9), setOf(9).toList())
        assertEquals(listOf(1, 2, 3), listOf(3, 1, 2).sortedWith(naturalOrder()))
        assertEquals(listOf(1, 2, 3), plain(3, 1, 2).sortedWith(naturalOrder()))
        // toSet keeps the first-seen order and drops the second 3.
        assertEquals(listOf(3, 1), listOf(3, 1, 3).toSet().toList())
        assertEquals(setOf(5), plain(5, 5).toSet())
        assertEquals(mutableListOf(1, 2), plain(1, 2).toMutableList())
    }

    @Test
    fun mapCapacityKeepsALoadFactorBelowThreeQuarters() {
        assertEquals(1, mapCapacity(0))
        assertEquals(3, mapCapacity(2))
        // Three entries need capacity 5, a load factor of 0.6.
        assertEquals(5, mapCapacity(3))
        assertEquals(1431655808, mapCapacity((1 shl 30) - 1))
        // From 1 shl 30 upward the capacity is capped at Int.MAX_VALUE.
        assertEquals(Int.MAX_VALUE, mapCapacity(1 shl 30))
    }
}
