/*
 * Checks LocationProvider.locate in a test application. It fails without permission, uses a last
 * known fix that is one minute old, and refuses one older than 30 minutes with a timeout message.
 */
package com.velrevio.field.app.location

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.velrevio.field.app.lastKnownFix
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationProviderTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun withoutPermissionTheResultIsAFailure() {
        // No fix is set up here, so locate returns a result rather than throwing: source FAILED,
        // error code 12 and no coordinate.
        val r = runBlocking { LocationProvider.locate(app) }
        assertFalse(r.hasCoordinate)
        assertEquals("FAILED", r.source)
        assertEquals(12, r.errorCode)
    }

    @Test fun aRecentLastKnownFixIsUsed() {
        // Seeds a fix one minute old. Its coordinates and accuracy come through unchanged, with
        // source LAST_KNOWN and a time text.
        lastKnownFix(ageMs = 60_000)
        val r = runBlocking { LocationProvider.locate(app) }
        assertEquals(31.23, r.latitude!!, 0.0)
        assertEquals(121.47, r.longitude!!, 0.0)
        assertEquals("LAST_KNOWN", r.source)
        assertEquals(12.0, r.accuracy!!, 0.0)
        assertNotNull(r.timeText)
    }

    @Test fun aFixOlderThan30MinutesIsRefused() {
        // At 31 minutes the fix is past the cut-off, so it is not used and the result has no
        // coordinate.
        lastKnownFix(ageMs = 31 * 60_000L)
        val r = runBlocking { LocationProvider.locate(app) }
        assertFalse(r.hasCoordinate)
        assertEquals("定位超时，请稍后重试", r.error)
    }
}
