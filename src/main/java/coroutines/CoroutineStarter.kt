@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

// Runs the block in the caller's thread with the completion's thread context installed,
// then resumes the completion unless the block suspended.
internal fun <R, T> (suspend (R) -> T).startUnintercepted(receiver: R, completion: Continuation<T>) {
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // Installs the completion's thread-context elements on this thread; the finally restores
        // the previous state even when the block throws.
        val updated = updateThreadContext(context, null)
        try {
            @Suppress("UNCHECKED_CAST")
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, updated)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // Once suspended, the block resumes the completion itself, so resuming here would complete it
    // twice.
    if (value === COROUTINE_SUSPENDED) return
    @Suppress("UNCHECKED_CAST")
    actualCompletion.resumeWith(Result.success(value as T))
}

// Runs the block directly in this scope coroutine and returns its final state,
// or COROUTINE_SUSPENDED while the block or its children are still running.
internal fun <T, R> ScopeCoroutine<T>.runUndispatched(receiver: R, block: suspend (R) -> T): Any? {
    val value = try {
        @Suppress("UNCHECKED_CAST")
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        // Wrapping the throw lets makeCompletingOnce record it as this coroutine's failure.
        CompletedExceptionally(e)
    }
    if (value !== COROUTINE_SUSPENDED) {
        val state = makeCompletingOnce(value)
        // Waiting on children means the final state arrives later, so the caller sees
        // COROUTINE_SUSPENDED.
        if (state !== COMPLETING_WAITING_CHILDREN) {
            // A failed final state is rethrown directly to the caller.
            if (state is CompletedExceptionally) throw state.cause
            return state.unboxState()
        }
    }
    return COROUTINE_SUSPENDED
}
