/*
 * Follows a photo through the app. 拍照 launches the camera with an output URI, the returned JPEG is
 * compressed into a new file on the draft, and a photo opens Preview from both the form and a log
 * detail. The camera is simulated through Robolectric's shadow activity: the test reads the
 * started intent, writes a file where its URI points, and feeds RESULT_OK back.
 */
package com.velrevio.field.app.ui

import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.velrevio.field.app.FieldAppRule
import com.velrevio.field.app.MainActivity
import com.velrevio.field.app.fullDraft
import com.velrevio.field.app.photoFile
import com.velrevio.field.app.seedLog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoFlowTest {
    @get:Rule(order = 0) val app = FieldAppRule("zhangsan")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[FieldViewModel::class.java]

    @Test fun theCameraPhotoIsCompressedIntoTheFormsDraft() {
        rule.onNodeWithText("新增").performClick()
        rule.onNodeWithText("拍照").performClick()
        rule.waitForIdle()
        // The camera intent is the next activity started for a result. Its EXTRA_OUTPUT URI names
        // the file the app reads after the camera returns.
        val camera = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION") val uri = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The camera app writes its JPEG where the shared URI points.
        val raw = photoFile().copyTo(File(rule.activity.filesDir, "photos/${uri.lastPathSegment}"))

        // The result carries null data, because the app reads the image from the output location.
        shadowOf(rule.activity).receiveResult(camera, Activity.RESULT_OK, null)
        // The photo reaches the draft asynchronously, hence the wait.
        rule.waitUntil(5_000) { vm.draft!!.localPhotos.isNotEmpty() }
        assertEquals(Screen.Add, vm.screen)
        val photo = File(vm.draft!!.localPhotos.single())
        assertTrue(photo.exists() && !raw.exists()) // compressed into a new file, the raw one removed
        rule.onNodeWithText("1/9").assertExists()
    }

    @Test fun aPhotoOpensItsPreviewFromTheFormAndFromADetail() {
        val log = seedLog("乙站")
        val draft = fullDraft("甲站")
        // openForm puts a full draft, with its local photo, into the form without going through
        // the camera.
        rule.runOnUiThread { vm.openForm(draft) }
        rule.onNodeWithContentDescription("照片").performClick()
        assertEquals(Screen.Preview(draft.localPhotos[0]), vm.screen)
        rule.onNodeWithContentDescription("照片预览").assertExists()
        // 返回 from the preview leads back to the form it came from.
        rule.onNodeWithText("返回").performClick()
        assertEquals(Screen.Add, vm.screen)

        // Navigates straight to the seeded log's detail, which loads asynchronously, hence the
        // wait for the 现场照片 node.
        rule.runOnUiThread { vm.go(Screen.Detail(log.id!!)) }
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("现场照片").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("现场照片").performScrollTo().performClick()
        // A detail photo's preview is keyed by the log's first photo entry.
        assertEquals(Screen.Preview(log.photos!![0]), vm.screen)
    }
}
