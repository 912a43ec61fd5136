/*
 * Checks a manager's team views on a server seeded with one log each from two staff members. It
 * covers the day's summary, a staff log's detail without a delete button, and filtering the team
 * logs by member. The rule's block signs each staff member in to seed their log, and the rule
 * itself is given wangwu for the session.
 */
package com.velrevio.field.app.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.velrevio.field.app.FieldAppRule
import com.velrevio.field.app.MainActivity
import com.velrevio.field.app.seedLog
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TeamScreensTest {
    @get:Rule(order = 0) val app = FieldAppRule("wangwu") {
        signIn("zhangsan"); seedLog("张三的客户")
        signIn("lisi"); seedLog("李四的客户")
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[FieldViewModel::class.java]

    // A restored session starts on my logs, where the team tab counts as selected: go by the profile tab.
    private fun openTeamLogs() {
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("团队日志").performClick()
        // Both staff logs and the summary must be loaded before the assertions run.
        rule.waitUntil(5_000) { vm.teamState.items.size == 2 && vm.summary != null }
    }

    @Test fun teamLogsShowTheDaysSummaryAndAStaffLogWithoutDelete() {
        openTeamLogs()
        val s = vm.summary!!
        // Two logs from two submitters, three members and one place. 王五 is the one member without
        // a log.
        assertEquals(listOf(2, 2, 3, 1), listOf(s.logCountInt, s.submitUserCountInt, s.memberCountInt, s.placeCountInt))
        rule.onNodeWithText("未提交（1）：王五").assertExists()
        rule.onNodeWithText("张三的客户").performClick()
        rule.waitUntil(5_000) { vm.detail != null }
        rule.onNodeWithText("张三 · 外勤部").assertExists()
        // A manager viewing someone else's log gets no 删除 button.
        rule.onNodeWithText("删除").assertDoesNotExist()
    }

    @Test fun aMemberFiltersTheTeamLogs() {
        openTeamLogs()
        rule.onNodeWithText("团队成员").performClick()
        rule.waitUntil(5_000) { vm.members.size == 3 }
        // Each staff member has one log, both today and in total. The manager has none, so exactly
        // two cards show this line.
        assertEquals(2, rule.onAllNodesWithText("今日 1 条 · 累计 1 条").fetchSemanticsNodes().size)
        rule.onNodeWithText("李四").performClick()
        // Picking a member returns to TeamLogs, filtered down to that member's single log.
        rule.waitUntil(5_000) { vm.screen == Screen.TeamLogs(false) && vm.teamState.items.size == 1 }
        assertEquals("李四的客户", vm.teamState.items.single().companyName)
        rule.onNodeWithText("只看：李四").assertExists()
        // Clearing the filter brings back both logs.
        rule.onNodeWithText("清除筛选").performClick()
        rule.waitUntil(5_000) { vm.teamState.items.size == 2 }
    }
}
