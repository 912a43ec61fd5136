package com.velrevio.field.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.velrevio.field.app.data.CredentialStore
import com.velrevio.field.app.data.Draft
import com.velrevio.field.app.data.Repo
import com.velrevio.field.app.data.SessionStore
import com.velrevio.field.stubs.StubServer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric gives each test a new application but keeps static state, so the stores' prefs and the
 * application that the view-model factory hands to FieldViewModel would still be the previous
 * test's: point the stores at this test's and let the factory be made anew.
 */
fun resetStores() {
    val app = ApplicationProvider.getApplicationContext<Application>()
    for ((store, file) in listOf(SessionStore to "miorafield_session", CredentialStore to "miorafield_credential")) {
        store.javaClass.getDeclaredField("prefs").apply { isAccessible = true }
            .set(null, app.getSharedPreferences(file, Context.MODE_PRIVATE))
    }
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}

/** Runs the main looper until [done] holds: the view model's coroutines resume there. */
fun waitFor(done: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    error("timed out")
}

/**
 * A fresh stub server per test, the app's server-URL setting pointed at it, [seed] run, and [user]
 * signed in through Repo and SessionStore as LoginAction does. Put it before the activity rule
 * (order = 0), so the app starts with that session and data.
 */
class FieldAppRule(private val user: String? = null, private val seed: FieldAppRule.() -> Unit = {}) : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        resetStores()
        SessionStore.clear()
        server = StubServer().start()
        SessionStore.baseUrl = server.url
        seed()
        if (user != null) signIn(user)
    }

    fun signIn(user: String) = runBlocking { SessionStore.save(Repo.login(user, "pass1234")!!) }

    /**
     * Runs what is still queued on the main looper before Robolectric clears it: a dropped dispatch
     * of Compose's global snapshot manager would leave every later Compose test never idle.
     */
    override fun after() {
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }
}

/** A small real JPEG in app storage, as the camera or the album leaves one. */
fun photoFile(name: String = "photo.jpg"): File {
    val f = File(ApplicationProvider.getApplicationContext<Application>().filesDir, name)
    ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f)
    return f
}

/** A complete draft with a photo and coordinates, as the Add form leaves one. */
fun fullDraft(company: String, longitude: Double? = 121.47, latitude: Double? = 31.23) =
    Draft(
        clientLogId = Repo.newClientLogId(), workTime = Repo.nowText(), companyName = company,
        contactName = "王院长", companyBusiness = "社区医疗服务", workDone = "补充宣传折页，确认义诊时间",
        nextAction = "周五回访", address = "示例路 1 号", longitude = longitude, latitude = latitude,
        localPhotos = listOf(photoFile("$company.jpg").path),
    )

/** Submits a log for the signed-in user through Repo, as the Add form does. */
fun seedLog(company: String) = runBlocking {
    Repo.submitDraft(ApplicationProvider.getApplicationContext(), fullDraft(company))
}

/** Location permission granted and a system last-known fix [ageMs] old, which LocationProvider falls back to. */
fun lastKnownFix(latitude: Double = 31.23, longitude: Double = 121.47, ageMs: Long = 0) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val fix = Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = latitude; it.longitude = longitude; it.accuracy = 12f; it.time = System.currentTimeMillis() - ageMs
    }
    shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
}
