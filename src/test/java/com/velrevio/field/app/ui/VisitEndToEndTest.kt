/*
 * Signs in through the real login form and fills each text field by its placeholder. It attaches
 * two photos through the view model and submits. It then logs out and signs in as the manager, and
 * finds the same log in the team list, the summary and the detail with both photos.
 */
package com.velrevio.field.app.ui

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.velrevio.field.app.FieldAppRule
import com.velrevio.field.app.lastKnownFix
import com.velrevio.field.app.MainActivity
import com.velrevio.field.app.photoFile
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A visit recorded by a staff member reaches their logs, and the manager's team logs, summary and detail. */
@RunWith(RobolectricTestRunner::class)
class VisitEndToEndTest {
    @get:Rule(order = 0) val app = FieldAppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[FieldViewModel::class.java]

    /**
     * Both accounts here use pass1234, so only the username changes.
     */
    private fun signIn(user: String) {
        rule.onNodeWithText("请输入账号").performTextInput(user)
        rule.onNodeWithText("请输入密码").performTextInput("pass1234")
        rule.onNodeWithText("登录").performClick()
    }

    // The form's list is the first scrollable; its photo grid is another.
    private fun scrollTo(text: String) = rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text))

    /**
     * Scrolling first lets fields lower in the form be found and typed into.
     */
    private fun type(placeholder: String, text: String) {
        scrollTo(placeholder)
        rule.onNodeWithText(placeholder).performTextInput(text)
    }

    @Test fun aVisitWithPhotosReachesTheManager() {
        // Seeds a location fix before the form opens, so locating succeeds and fills the address
        // that the test waits for.
        lastKnownFix()

        signIn("zhangsan")
        rule.waitUntil(5_000) { vm.screen == Screen.MyLogs(false) }
        rule.onNodeWithText("新增").performClick()
        rule.waitUntil(5_000) { vm.draft?.address?.isNotBlank() == true }
        type("拜访的公司 / 机构全称", "示例市样板服务站")
        type("这次见到的是谁，如「王院长」", "王院长")
        type("如「社区医疗服务 / 家庭医生签约」", "社区医疗服务")
        type("具体动作、对象、结果，如「补充 30 份宣传折页，确认下周三义诊时间与场地」", "补充宣传折页，确认义诊时间")
        type("如「周五回访确认义诊排班」", "周五回访")
        // attachPhoto takes test files directly, skipping the camera, and runs on the UI thread.
        // The photos appear on the draft asynchronously, hence the wait for two.
        rule.runOnUiThread { vm.attachPhoto(photoFile("a.jpg")); vm.attachPhoto(photoFile("b.jpg")) }
        rule.waitUntil(5_000) { vm.draft!!.localPhotos.size == 2 }
        scrollTo("提交并同步服务器")
        rule.onNodeWithText("提交并同步服务器").performClick()
        // After a successful submit the app returns to MyLogs, and the new log is the only one
        // listed.
        rule.waitUntil(5_000) { vm.screen == Screen.MyLogs(false) && vm.myState.items.size == 1 }
        rule.onNodeWithText("示例市样板服务站").assertExists()

        rule.runOnUiThread { vm.logout() }
        rule.waitUntil(5_000) { vm.screen == Screen.Login }
        signIn("wangwu")
        // The manager lands on the team logs, which must show the new log and a summary counting
        // it.
        rule.waitUntil(5_000) { vm.teamState.items.size == 1 && vm.summary != null }
        assertEquals(1, vm.summary!!.logCountInt)
        rule.onNodeWithText("示例市样板服务站").performClick()
        rule.waitUntil(5_000) { vm.detail != null }
        // The detail shows both photos the staff member attached.
        rule.onNodeWithText("2 张").assertExists()
        assertEquals(2, vm.detail!!.photos!!.size)
    }
}
