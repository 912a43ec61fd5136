/*
 * Checks the staff log list on a seeded account. Eleven logs load as a page of ten plus one more
 * on 加载更多, a search narrows the list to one company, and the detail shows a log and deletes it.
 * The rule's block signs in and seeds the logs before the activity starts, so the first load
 * already sees them.
 */
package com.velrevio.field.app.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.velrevio.field.app.FieldAppRule
import com.velrevio.field.app.MainActivity
import com.velrevio.field.app.seedLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyLogsScreenTest {
    /**
     * Seeds eleven distinct names, 公司01 to 公司11, so the search for 公司03 matches exactly one log.
     */
    @get:Rule(order = 0) val app = FieldAppRule("zhangsan") {
        signIn("zhangsan")
        for (i in 1..11) seedLog("公司%02d".format(i))
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[FieldViewModel::class.java]

    @Test fun listLoadsMoreAndSearches() {
        // The first page holds ten of the eleven logs, while the header already shows the full
        // total of 11.
        rule.waitUntil(5_000) { vm.myState.items.size == 10 }
        rule.onNodeWithText("今日记录 · 共 11 条").assertExists()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("加载更多"))
        rule.onNodeWithText("加载更多").performClick()
        rule.waitUntil(5_000) { vm.myState.items.size == 11 }
        // After the second page all eleven are loaded, so hasMore turns false.
        assertFalse(vm.myState.hasMore)

        // Scrolls back to the top, where the search field sits.
        rule.onNode(hasScrollAction()).performScrollToIndex(0)
        rule.onNodeWithText("公司 / 联系人 / 地址").performTextInput("公司03")
        rule.onNodeWithText("搜索").performClick()
        rule.waitUntil(5_000) { vm.myState.total == 1 }
        assertEquals("公司03", vm.myState.items.single().companyName)
    }

    @Test fun detailShowsTheLogAndDeletesIt() {
        rule.waitUntil(5_000) { vm.myState.items.isNotEmpty() }
        // 公司11 is on the first page, so it can be clicked without scrolling.
        rule.onNodeWithText("公司11").performClick()
        rule.waitUntil(5_000) { vm.detail != null }
        // These texts come from what seedLog stored: the work done and a count of one photo.
        rule.onNodeWithText("补充宣传折页，确认义诊时间").assertExists()
        rule.onNodeWithText("1 张").assertExists()
        rule.onNodeWithText("删除").performScrollTo().performClick()
        // Deleting returns to MyLogs and reloads the list, so the total drops from 11 to 10.
        rule.waitUntil(5_000) { vm.screen == Screen.MyLogs(false) && vm.myState.total == 10 }
        assertEquals(null, vm.myState.items.find { it.companyName == "公司11" })
    }
}
