/*
 * Starts a suspending block directly on the calling thread instead of dispatching it, in two
 * forms. startCoroutineCancellable runs the block with the completion's thread context installed,
 * restores the old context, then delivers either a value or a thrown error, or nothing if the
 * block suspended. startUndispatchedResult runs a block as the body of a ScopeCoroutine and turns
 * its immediate outcome into that scope's completion state, returning COROUTINE_SUSPENDED when the
 * caller must wait.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.RECOVER_STACK_TRACES
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverFromStackFrame
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Starts suspending blocks as coroutines right in the caller's thread.
 */
object CoroutineStarter {

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <R, T> startCoroutineCancellable(block: suspend R.() -> T,
                                         receiver: R,
                                         completion: Continuation<T>) {
        // The block receives, and is later resumed through, whatever probeCoroutineCreated returns
        // rather than completion itself.
        val cancellable = probeCoroutineCreated(completion)
        var state: Any? = null
        try {
            val context = completion.context
            val oldValue = updateThreadContext(context, null)
            try {
                state = (block as (R, Continuation<T>) -> Any?)(receiver, cancellable)
            } finally {
                // Restores the previous thread context even when the block throws, before the
                // error is forwarded.
                restoreThreadContext(context, oldValue)
            }
        } catch (e: Throwable) {
            cancellable.resumeWith(Result.failure(e))
            return
        }

        // A block that suspended resumes its continuation itself later; only an immediate value is
        // delivered here.
        if (state !== COROUTINE_SUSPENDED) {
            cancellable.resumeWith(Result.success(state as T))
        }
    }

    /*
    * Runs the block in the caller's thread and completes the scope coroutine with its outcome.
    * Returns COROUTINE_SUSPENDED while the outcome is still pending.
    * */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T, R> startUndispatchedResult(task: ScopeCoroutine<T>,
                                       receiver: R,
                                       block: suspend R.() -> T): Any? {
        val result: Any? = try {
            (block as (R, Continuation<T>) -> Any?)(receiver, task)
        } catch (e: Throwable) {
            CompletedExceptionally(e)
        }
        if (result !== COROUTINE_SUSPENDED) {
            val token = task.makeCompletingOnce(result)
            // The scope still has active children, so the caller suspends until they finish.
            if (token === COMPLETING_WAITING_CHILDREN) {
                return COROUTINE_SUSPENDED
            }
            if (token is CompletedExceptionally) {
                val cause = token.cause
                val continuation = task.uCont
                throw if (RECOVER_STACK_TRACES && continuation is CoroutineStackFrame) {
                    recoverFromStackFrame(cause, continuation)
                } else {
                    cause
                }
            }
            // unboxState strips the internal wrapper from the completion state to yield the plain
            // result.
            return token.unboxState()
        }

        return COROUTINE_SUSPENDED
    }
}
