/*
 * Tests the login screen against the rule's server. Blank fields are refused locally, and a wrong
 * password shows the server's message. Staff land on MyLogs and a manager on TeamLogs. With 记住账号密码
 * ticked, the pair is stored and the username is filled in again after logout.
 */
package com.velrevio.field.app.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.velrevio.field.app.FieldAppRule
import com.velrevio.field.app.MainActivity
import com.velrevio.field.app.data.CredentialStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule(order = 0) val app = FieldAppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[FieldViewModel::class.java]

    private fun signIn(user: String, password: String) {
        rule.onNodeWithText("请输入账号").performTextInput(user)
        rule.onNodeWithText("请输入密码").performTextInput(password)
        rule.onNodeWithText("登录").performClick()
    }

    @Test fun blankFieldsAreRefusedBeforeAnyRequest() {
        // With nothing typed, the message appears at once, without waiting on loginLoading.
        rule.onNodeWithText("登录").performClick()
        rule.onNodeWithText("请输入账号和密码").assertExists()
    }

    @Test fun aWrongPasswordShowsTheServersMessage() {
        signIn("zhangsan", "wrong")
        rule.waitUntil(5_000) { !vm.loginLoading }
        rule.onNodeWithText("账号或密码错误").assertExists()
    }

    @Test fun staffLandOnTheirLogsAndTheRememberedAccountIsFilledIn() {
        // Ticking remember before signing in makes CredentialStore keep the password.
        rule.onNodeWithText("记住账号密码").performClick()
        signIn("zhangsan", "pass1234")
        rule.waitUntil(5_000) { vm.screen == Screen.MyLogs(false) }
        assertEquals("pass1234", CredentialStore.savedPassword())
        vm.logout()
        rule.waitUntil(5_000) { vm.screen == Screen.Login }
        // The login screen shows the remembered username.
        rule.onNodeWithText("zhangsan").assertExists()
    }

    @Test fun aManagerLandsOnTheTeamLogs() {
        signIn("wangwu", "pass1234")
        // wangwu is the manager, so sign-in goes to TeamLogs. The wait fails the test if sign-in
        // lands anywhere else.
        rule.waitUntil(5_000) { vm.screen == Screen.TeamLogs(false) }
    }
}
