/*
 * Checks two pieces of coroutine plumbing. A CoroutineId and a CoroutineName in the context must
 * rename the running thread only while the coroutine runs, and CoroutineStarter's helpers must
 * hand a result, a suspension or a failure back in the expected form. The suppression lets the
 * test use kotlinx internals such as ScopeCoroutine.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutine

import app.coroutine.CoroutineId
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoroutinesTest {
    @Test
    fun aCoroutinesThreadCarriesItsNameAndIdWhileItRuns() {
        val name = Thread.currentThread().name
        val inside = runBlocking(CoroutineId(7) + CoroutineName("reader")) { Thread.currentThread().name }
        // The thread name becomes the original name plus " @reader#7", built from the name and the
        // id in the context.
        assertEquals("$name @reader#7", inside)
        assertEquals(name, Thread.currentThread().name)
    }

    @Test
    fun startCoroutineCancellableDeliversAResultASuspensionAndAFailure() {
        var result: Result<Int>? = null
        // Records whatever the started coroutine completes with, so each case reads its outcome
        // back from result.
        val completion = Continuation<Int>(EmptyCoroutineContext) { result = it }
        CoroutineStarter.startCoroutineCancellable<String, Int>({ length }, "abc", completion)
        assertEquals(3, result!!.getOrThrow())

        result = null
        var suspended: Continuation<Int>? = null
        // The block suspends, so nothing is delivered until the captured continuation is resumed
        // with 5.
        CoroutineStarter.startCoroutineCancellable<String, Int>({ suspendCoroutine { suspended = it } }, "abc", completion)
        assertNull(result)
        suspended!!.resume(5)
        assertEquals(5, result!!.getOrThrow())

        // A thrown error reaches the completion as a failed Result instead of propagating to the
        // caller.
        CoroutineStarter.startCoroutineCancellable<String, Int>({ error("broken") }, "abc", completion)
        assertEquals("broken", result!!.exceptionOrNull()!!.message)
    }

    @Test
    fun startUndispatchedResultReturnsTheResultOrRethrows() {
        // Builds a fresh ScopeCoroutine for each call, with a completion that ignores results.
        fun task() = ScopeCoroutine(EmptyCoroutineContext, Continuation<Int>(EmptyCoroutineContext) {})
        assertEquals(3, CoroutineStarter.startUndispatchedResult(task(), "abc") { length })
        // A block that never resumes yields the COROUTINE_SUSPENDED marker instead of a value.
        assertEquals(COROUTINE_SUSPENDED, CoroutineStarter.startUndispatchedResult(task(), "abc") { suspendCoroutine<Int> {} })
        val error = assertThrows(IllegalStateException::class.java) {
            CoroutineStarter.startUndispatchedResult(task(), "abc") { error("broken") }
        }
        assertEquals("broken", error.message)
    }
}
