package com.velrevio.field.app.location

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationProviderTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun lastKnownFix(ageMs: Long) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.230416; longitude = 121.473701; accuracy = 12f
            time = System.currentTimeMillis() - ageMs
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    @Test fun withoutPermissionTheResultIsAFailure() {
        val r = runBlocking { LocationProvider.locate(app) }
        assertFalse(r.hasCoordinate)
        assertEquals("FAILED", r.source)
        assertEquals(12, r.errorCode)
    }

    @Test fun aRecentLastKnownFixIsUsed() {
        lastKnownFix(ageMs = 60_000)
        val r = runBlocking { LocationProvider.locate(app) }
        assertEquals(31.230416, r.latitude!!, 0.0)
        assertEquals(121.473701, r.longitude!!, 0.0)
        assertEquals("LAST_KNOWN", r.source)
        assertEquals(12.0, r.accuracy!!, 0.0)
        assertNotNull(r.timeText)
    }

    @Test fun aFixOlderThan30MinutesIsRefused() {
        lastKnownFix(ageMs = 31 * 60_000L)
        val r = runBlocking { LocationProvider.locate(app) }
        assertFalse(r.hasCoordinate)
        assertEquals("定位超时，请稍后重试", r.errorMsg)
    }
}
