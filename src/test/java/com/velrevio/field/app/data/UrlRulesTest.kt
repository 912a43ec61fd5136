/*
 * Pins two URL rewriting rules. ApiClient.normalize turns what a user types into a base URL.
 * ImageUrl.fix rewrites photo links that point at old storage or at a loopback address.
 */
package com.velrevio.field.app.data

import androidx.test.core.app.ApplicationProvider
import com.velrevio.field.app.resetStores
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UrlRulesTest {
    @Test fun normalizeAddsSchemeAndEndsInApi() {
        // A blank entry falls back to the default host, and a bare host gets http. Trailing
        // slashes collapse to one, and /api/ is appended unless the path already ends in it, so
        // /v2 becomes /v2/api/.
        assertEquals("https://api.field.example/api/", ApiClient.normalize("  "))
        assertEquals("http://field.local:8089/api/", ApiClient.normalize("field.local:8089"))
        assertEquals("https://h.example/api/", ApiClient.normalize("https://h.example/api///"))
        assertEquals("https://h.example/v2/api/", ApiClient.normalize("https://h.example/v2"))
    }

    @Test fun cdnAndOldStorageUrlsMoveToTheBucket() {
        val cdn = "https://file.field-cdn.example/buckets/field-files"
        // Blank input gives null. A field-files path on the old IP, or on the CDN host under each
        // prefix shown, moves under the bucket path with its tail and query kept. Other hosts are
        // left unchanged.
        assertNull(ImageUrl.fix(" "))
        assertEquals("$cdn/a/b.jpg?x=1", ImageUrl.fix("http://10.6.0.8:8333/field-files/a/b.jpg?x=1"))
        assertEquals("$cdn/p.jpg", ImageUrl.fix("http://file.field-cdn.example/x/buckets/field-files/p.jpg"))
        assertEquals("$cdn/p.jpg", ImageUrl.fix("http://file.field-cdn.example/field-files/p.jpg"))
        assertEquals("$cdn/p.jpg", ImageUrl.fix("https://file.field-cdn.example/old/field-files/p.jpg"))
        assertEquals("https://other.example/field-files/p.jpg", ImageUrl.fix("https://other.example/field-files/p.jpg"))
    }

    @Test fun localUrlsTakeTheServersOrigin() {
        // SessionStore is reset and initialised before baseUrl is set, because fix takes the
        // origin for local links from it.
        resetStores()
        SessionStore.init(ApplicationProvider.getApplicationContext())
        SessionStore.baseUrl = "http://field.local:8089/api/"
        // A loopback host, as an IP or as localhost, is replaced by the scheme, host and port of
        // baseUrl, with the path kept and the /api/ part dropped. A link with no path comes back
        // unchanged.
        assertEquals("http://field.local:8089/files/x.jpg", ImageUrl.fix("http://127.0.0.1:9000/files/x.jpg"))
        assertEquals("http://field.local:8089/x.jpg", ImageUrl.fix("https://localhost/x.jpg"))
        assertEquals("http://localhost", ImageUrl.fix("http://localhost"))
    }
}
