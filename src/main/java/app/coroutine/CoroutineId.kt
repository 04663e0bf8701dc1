/*
 * Renames the current thread to include the coroutine's name and numeric id while that coroutine
 * runs on it, then puts the old name back. kotlinx.coroutines calls updateThreadContext when the
 * coroutine resumes on a thread and passes its return value to restoreThreadContext when it
 * leaves. Two elements are equal when their ids match.
 */
package app.coroutine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.ThreadContextElement

class CoroutineId(val coroutineId: Long) : AbstractCoroutineContextElement(Key),
    ThreadContextElement<String>
{
    companion object Key : CoroutineContext.Key<CoroutineId>

    override fun restoreThreadContext(context: CoroutineContext, oldState: String) {
        Thread.currentThread().name = oldState
    }

    override fun updateThreadContext(context: CoroutineContext): String {
        val threadName = Thread.currentThread().name
        val coroutineName = context[CoroutineName]?.name ?: "coroutine"
        // Any earlier " @..." suffix is cut off so names do not pile up, e.g. "main @coroutine#3"
        // with name "worker" and id 7 becomes "main @worker#7".
        val startIndex = threadName.indexOf(" @", 0, false)
        val length = if (startIndex >= 0) startIndex else threadName.length
        val result = kotlin.run {
            // The extra 10 is only a capacity hint, and the builder grows if the id needs more
            // digits.
            val expectedNewSize = length + coroutineName.length + 10
            val builder = java.lang.StringBuilder(expectedNewSize)
            builder.append(threadName, 0, length)
            builder
                .append(" @").append(coroutineName).append('#').append(coroutineId)
                .toString()
        }
        Thread.currentThread().name = result
        // Returns the full untrimmed name so restoreThreadContext brings back the exact prior
        // name.
        return threadName
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CoroutineId) return false
        return this.coroutineId == other.coroutineId
    }

    override fun hashCode(): Int {
        return coroutineId.hashCode()
    }

    override fun toString(): String {
        return "CoroutineId($coroutineId)"
    }
}
