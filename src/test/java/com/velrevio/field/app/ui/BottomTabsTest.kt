/*
 * Checks the bottom tabs for the two roles. Staff get 日志 and 我的 with no 团队日志 tab, a manager gets
 * 团队日志 and 我的 with no 日志 tab, and back from a manager's tab lands on MyLogs. The rules are ordered
 * so FieldAppRule prepares the app before the activity starts.
 */
package com.velrevio.field.app.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.velrevio.field.app.FieldAppRule
import com.velrevio.field.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BottomTabsTest {
    @get:Rule(order = 0) val app = FieldAppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Looked up through the activity's ViewModelProvider on each access, so it is the same
     * instance the screens use.
     */
    private val vm get() = ViewModelProvider(rule.activity)[FieldViewModel::class.java]

    /**
     * Signs in on the UI thread and resets navigation to the role's start screen: TeamLogs for a
     * manager, MyLogs otherwise.
     */
    private fun signIn(user: String) = rule.runOnUiThread {
        app.signIn(user)
        vm.resetTo(if (vm.isManager()) Screen.TeamLogs(false) else Screen.MyLogs(false))
    }

    @Test fun staffSwitchBetweenTheirLogsAndProfile() {
        signIn("zhangsan")
        rule.onNodeWithContentDescription("团队日志").assertDoesNotExist()
        rule.onNodeWithContentDescription("我的").performClick()
        assertEquals(Screen.Profile, vm.screen)
        rule.onNodeWithContentDescription("日志").performClick()
        assertEquals(Screen.MyLogs(false), vm.screen)
    }

    @Test fun aManagerHasTheTeamTabAndBackFromATabLandsOnMyLogs() {
        signIn("wangwu")
        rule.onNodeWithContentDescription("日志").assertDoesNotExist()
        rule.onNodeWithContentDescription("我的").performClick()
        rule.onNodeWithContentDescription("团队日志").performClick()
        assertEquals(Screen.TeamLogs(false), vm.screen)
        // From the team tab, back goes to MyLogs instead of leaving the screen stack.
        rule.runOnUiThread { vm.back() }
        assertEquals(Screen.MyLogs(false), vm.screen)
    }
}
