/*
 * Walks the profile tab for a signed-in staff member. It shows the display name and the counts
 * from the server, saves an edited server address into both the view model and SessionStore, and
 * signs out back to the login screen.
 */
package com.velrevio.field.app.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.velrevio.field.app.FieldAppRule
import com.velrevio.field.app.MainActivity
import com.velrevio.field.app.data.SessionStore
import com.velrevio.field.app.seedLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule(order = 0) val app = FieldAppRule("zhangsan")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[FieldViewModel::class.java]

    @Test fun showsTheAccountAndItsStatsSavesTheServerAndSignsOut() {
        // Both logs are seeded today, so the total and today's count are each 2, giving exactly
        // two nodes with that text.
        seedLog("甲服务站"); seedLog("乙服务站")
        rule.onNodeWithText("我的").performClick()
        // Stats load asynchronously, and loading turns false once they arrive.
        rule.waitUntil(5_000) { !vm.profileStats.loading }
        rule.onNodeWithText("张三").assertExists()
        rule.onAllNodesWithText("2").assertCountEquals(2) // 累计记录, 今日记录

        val url = app.server.url + "v2/"
        // The server address is the only editable field on this screen, so hasSetTextAction
        // matches a single node.
        rule.onNode(hasSetTextAction()).performTextReplacement(url)
        rule.onNodeWithText("保存").performScrollTo().performClick()
        // Saving stores the text exactly as typed in both places.
        assertEquals(url to url, vm.serverUrl to SessionStore.baseUrl)

        rule.onNodeWithText("退出登录").performScrollTo().performClick()
        rule.waitUntil(5_000) { vm.screen == Screen.Login }
        rule.onNodeWithText("员工登录").assertExists()
        // Signing out clears the stored session as well as changing the screen.
        assertFalse(SessionStore.isLoggedIn())
    }
}
