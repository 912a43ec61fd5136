/*
 * Checks that the app, started with no saved session, opens on the sign-in screen.
 */
package com.velrevio.field.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Order 0 runs the store reset and stub server before the activity rule launches MainActivity.
     * No user is given, so nobody is signed in.
     */
    @get:Rule(order = 0) val app = FieldAppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheSignInScreen() {
        rule.onNodeWithText("员工登录").assertExists()
    }
}
