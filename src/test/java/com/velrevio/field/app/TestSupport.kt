package com.velrevio.field.app

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.velrevio.field.app.data.CredentialStore
import com.velrevio.field.app.data.SessionStore

/**
 * Robolectric gives each test a new application but keeps static state, so the stores' prefs would
 * still be the previous test's: point them at this test's.
 */
fun resetStores() {
    val app = ApplicationProvider.getApplicationContext<Application>()
    for ((store, file) in listOf(SessionStore to "miorafield_session", CredentialStore to "miorafield_credential")) {
        store.javaClass.getDeclaredField("prefs").apply { isAccessible = true }
            .set(null, app.getSharedPreferences(file, Context.MODE_PRIVATE))
    }
}
