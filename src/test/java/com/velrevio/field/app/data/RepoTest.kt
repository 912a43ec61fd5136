/*
 * Checks how Repo.me failures map to ApiException codes. The server's own code is kept, an
 * unreachable host gives -1, and a malformed address gives -2.
 */
package com.velrevio.field.app.data

import com.velrevio.field.app.FieldAppRule
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepoTest {
    @get:Rule val app = FieldAppRule()

    /**
     * Runs the suspend block to completion and returns the code of the ApiException it threw. A
     * block that returns normally leaves null, and the cast then fails the test.
     */
    private fun codeOf(block: suspend () -> Unit): Int =
        runCatching { runBlocking { block() } }.exceptionOrNull().let { (it as ApiException).code }

    @Test fun theServersErrorCodeIsKept() {
        assertEquals(401, codeOf { Repo.me() })
    }

    @Test fun anUnreachableServerIsANetworkError() {
        // Binding port 0 picks a free port, and closing it at once leaves nothing listening, so
        // the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        SessionStore.baseUrl = "http://127.0.0.1:$closedPort/"
        assertEquals(-1, codeOf { Repo.me() })
    }

    @Test fun aBrokenServerAddressIsAnOtherError() {
        SessionStore.baseUrl = "http://bad host/"
        assertEquals(-2, codeOf { Repo.me() })
    }
}
