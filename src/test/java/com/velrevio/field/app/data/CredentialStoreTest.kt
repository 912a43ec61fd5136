/*
 * Checks that the saved sign-in pair is dropped as a whole. Turning remember off clears it, and so
 * does finding either stored value unreadable; in both cases both encrypted keys end up empty.
 * Each test starts from reset stores with remember on and one pair saved, then reads the raw keys
 * in the same preferences file the store writes.
 */
package com.velrevio.field.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.velrevio.field.app.resetStores
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CredentialStoreTest {
    /**
     * Opens the preferences file by name so the tests can tamper with and inspect enc_username and
     * enc_password underneath CredentialStore.
     */
    private val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("miorafield_credential", Context.MODE_PRIVATE)

    @Before fun setUp() {
        resetStores()
        CredentialStore.remember = true
        CredentialStore.save("zhangsan", "pass1234")
    }

    @Test fun untickingRememberClearsThePair() {
        CredentialStore.remember = false
        assertNull(CredentialStore.savedUsername())
        assertNull(prefs.getString("enc_password", null))
    }

    @Test fun storedTextThatFailsToDecryptIsCleared() {
        val stored = prefs.getString("enc_password", null)!!
        // Reversing keeps the stored text the same length but stops it decrypting, and reading the
        // password then clears the username key too.
        prefs.edit().putString("enc_password", stored.reversed()).commit()
        assertNull(CredentialStore.savedPassword())
        assertNull(prefs.getString("enc_username", null))
    }

    @Test fun storedTextTooShortForACiphertextIsCleared() {
        // Puts a value too short to be a ciphertext into the username key. Reading it clears the
        // password key as well, yet the remember flag stays on.
        prefs.edit().putString("enc_username", "c2hvcnQ=").commit()
        assertNull(CredentialStore.savedUsername())
        assertNull(prefs.getString("enc_password", null))
        assertEquals(true, CredentialStore.remember)
    }
}
