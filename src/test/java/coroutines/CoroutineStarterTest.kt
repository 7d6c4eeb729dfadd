/*
 * Checks two internal kotlinx.coroutines starters by running small suspend lambdas against a
 * Completion that records whatever result reaches it; the Suppress annotation is what lets the
 * test reach internal members. Each starter is tried with a lambda that returns, one that throws
 * the shared error, and one that parks its continuation in saved until the test resumes it by
 * hand.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.internal.ScopeCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class CoroutineStarterTest {
    /**
     * Keeps the last result handed to it; result stays null while the coroutine is still
     * suspended.
     */
    private class Completion(override val context: CoroutineContext = EmptyCoroutineContext) : Continuation<String> {
        var result: Result<String>? = null
        override fun resumeWith(result: Result<String>) { this.result = result }
    }

    private var saved: Continuation<String>? = null
    /**
     * Parks its continuation in saved, then on resume appends its argument, so starting with "!"
     * and resuming with "later" gives "later!".
     */
    private val suspending: suspend (String) -> String = { suspendCoroutine { saved = it } + it }
    private val error = IllegalStateException()
    private val failing: suspend (String) -> String = { throw error }

    @Test
    fun startUninterceptedResumesWithValueOrFailureInTheThreadContext() {
        val local = ThreadLocal<String>()
        local.set("caller")
        // Inside the block local must read "coroutine", and once the start returns the caller's
        // "caller" must be back in place.
        val completion = Completion(local.asContextElement("coroutine"))
        val block: suspend (String) -> String = { it + local.get() }
        block.startUnintercepted("in ", completion)
        assertEquals("in coroutine", completion.result!!.getOrThrow())
        assertEquals("caller", local.get())

        val failed = Completion()
        failing.startUnintercepted("", failed)
        assertSame(error, failed.result!!.exceptionOrNull())

        val later = Completion()
        suspending.startUnintercepted("!", later)
        // Still null, since the lambda suspended and nothing has reached the completion yet.
        assertNull(later.result)
        saved!!.resume("later")
        assertEquals("later!", later.result!!.getOrThrow())
    }

    @Test
    fun runUndispatchedReturnsFinalStateRethrowsOrSuspends() {
        // runUndispatched is expected to hand back the lambda's value directly, rethrow its
        // exception to the caller, and return the COROUTINE_SUSPENDED marker when the lambda
        // suspends.
        assertEquals("done", ScopeCoroutine(EmptyCoroutineContext, Completion()).runUndispatched("done") { it })
        assertThrows(IllegalStateException::class.java) {
            ScopeCoroutine(EmptyCoroutineContext, Completion()).runUndispatched("", failing)
        }
        assertSame(COROUTINE_SUSPENDED, ScopeCoroutine(EmptyCoroutineContext, Completion()).runUndispatched("", suspending))
    }
}
