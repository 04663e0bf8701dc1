/*
 * Copies a collection's elements into an array, trusting the iterator over the reported size. If
 * the iterator yields more elements than reported, the array grows by about half; if it yields
 * fewer, the array is trimmed. toTypedArray fills the caller's array when it is large enough.
 * Otherwise it allocates a new array with the same component type, and it writes null after the
 * last element when slots remain.
 */
package app.collections

import java.util.Arrays

private val EMPTY_ARRAY: Array<Any?> = arrayOfNulls<Any>(0)

fun toArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size == 0) return EMPTY_ARRAY
    val it = collection.iterator()
    if (!it.hasNext()) return EMPTY_ARRAY
    var result = arrayOfNulls<Any>(size)
    var i = 0
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            if (!it.hasNext()) return result
            // the collection grew while iterating: enlarge by about half
            var newSize = (i * 3 + 1).ushr(1)
            // If the growth arithmetic wraps past the Int range, newSize ends up at or below i, so
            // it is capped at Int.MAX_VALUE - 2. For example, i = 10 gives (31 >>> 1) = 15.
            if (newSize <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = Arrays.copyOf(result, newSize)
        } else {
            // The iterator ran out early, so the result is trimmed: a reported size of 5 with 3
            // elements returns length 3.
            if (!it.hasNext()) return Arrays.copyOf(result, i)
        }
    }
}

fun toTypedArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    val size = collection.size
    if (size == 0) {
        // A null in the first slot marks the caller's array as holding no elements.
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    val it = collection.iterator()
    if (!it.hasNext()) {
        // the reported size was non-zero but there are no elements
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    @Suppress("UNCHECKED_CAST")
    var result = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    var i = 0
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            if (!it.hasNext()) return result
            // the collection grew while iterating: enlarge by about half
            var newSize = (i * 3 + 1).ushr(1)
            if (newSize <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = Arrays.copyOf(result, newSize)
        } else {
            if (!it.hasNext()) {
                // The caller's array is returned untrimmed, so a null right after the last element
                // marks where the data ends.
                if (result === array) {
                    array[i] = null
                    return array
                }
                return Arrays.copyOf(result, i)
            }
        }
    }
}
