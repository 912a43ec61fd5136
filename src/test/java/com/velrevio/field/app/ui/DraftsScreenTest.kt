/*
 * Exercises the drafts screen for a signed-in staff member. Cards list drafts newest first, and 删除
 * removes one. 一键补传 uploads drafts that have coordinates, and 补传地址 locates the rest before
 * uploading them. A card can also retry its own upload or open itself in the form. Drafts are
 * saved straight into DraftStore before the screen opens, and results are read back from
 * DraftStore, the view model's messages and Repo.
 */
package com.velrevio.field.app.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import com.velrevio.field.app.FieldAppRule
import com.velrevio.field.app.lastKnownFix
import com.velrevio.field.app.MainActivity
import com.velrevio.field.app.data.DraftStore
import com.velrevio.field.app.data.Repo
import com.velrevio.field.app.fullDraft
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DraftsScreenTest {
    @get:Rule(order = 0) val app = FieldAppRule("zhangsan")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[FieldViewModel::class.java]
    private val ctx get() = rule.activity.application
    /**
     * Company names in the order DraftStore.list gives them, newest first, matching the card
     * order.
     */
    private fun drafts() = DraftStore.list(ctx).map { it.companyName }

    @Test fun draftsShowDeleteUploadAllAndGetTheirLocationSupplemented() {
        // Listed newest first: 甲 乙 丙 丁; 丁 has no coordinates.
        listOf(fullDraft("丁站", null, null), fullDraft("丙站"), fullDraft("乙站"), fullDraft("甲站")).forEach { DraftStore.save(ctx, it) }
        rule.onNodeWithText("草稿箱").performClick()
        // Scrolling to each name shows that all four cards are rendered.
        listOf("丁站", "丙站", "乙站", "甲站").forEach { rule.onNode(hasScrollAction()).performScrollToNode(hasText(it)) }

        // The first 删除 belongs to the newest card, 甲站.
        rule.onAllNodesWithText("删除").onFirst().performClick()
        rule.onNodeWithText("甲站").assertDoesNotExist()
        assertEquals(listOf("乙站", "丙站", "丁站"), drafts())

        // Of the three remaining drafts, 乙站 and 丙站 have coordinates and are sent. 丁站 has none and
        // stays.
        rule.onNodeWithText("一键补传").performClick()
        rule.waitUntil(5_000) { vm.flushMessage != null }
        rule.onNodeWithText("已补传 2 条").assertExists()
        assertEquals(listOf("丁站"), drafts())

        // Seeds a fix so 补传地址 can give 丁站 coordinates and then upload it. The message reports both
        // steps, and the uploaded log carries latitude 30.5.
        lastKnownFix(latitude = 30.5, longitude = 120.1)
        rule.onNodeWithText("补传地址").performClick()
        rule.waitUntil(5_000) { vm.draftFixMessage != null }
        assertEquals("位置已补齐，已补传 1 条", vm.draftFixMessage)
        assertTrue(drafts().isEmpty())
        val logs = runBlocking { Repo.myLogs("all", null, null, 1, 10) }.records!!
        assertEquals(setOf("乙站", "丙站", "丁站"), logs.map { it.companyName }.toSet())
        assertEquals(30.5, logs.single { it.companyName == "丁站" }.latitude!!, 0.0)
    }

    @Test fun aCardRetriesItsUploadAndOpensItsOwnDraftInTheForm() {
        listOf(fullDraft("丙站"), fullDraft("乙站"), fullDraft("甲站")).forEach { DraftStore.save(ctx, it) }
        rule.onNodeWithText("草稿箱").performClick()
        // The first card's retry uploads only its own draft, 甲站, and leaves the other two.
        rule.onAllNodesWithText("重试上传").onFirst().performClick()
        rule.waitUntil(5_000) { vm.flushMessage != null }
        assertEquals("已补传 1 条", vm.flushMessage)
        assertEquals(listOf("乙站", "丙站"), drafts())

        // The second card (丙站) is not the newest draft; its button opens its own.
        rule.onAllNodesWithText("补传这条")[1].performClick()
        assertEquals(Screen.Add, vm.screen)
        assertEquals("丙站", vm.draft!!.companyName)
    }
}
