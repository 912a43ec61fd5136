/*
 * Entry activity that prepares local storage and then hosts the Compose UI. It initialises
 * SessionStore and CredentialStore first, then sets content that colours the system bars and hands
 * an activity-scoped FieldViewModel to FieldApp.
 */
package com.velrevio.field.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.viewmodel.compose.viewModel
import com.velrevio.field.app.data.CredentialStore
import com.velrevio.field.app.data.SessionStore
import com.velrevio.field.app.ui.FieldApp
import com.velrevio.field.app.ui.FieldViewModel
import com.velrevio.field.app.ui.theme.FieldColors

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 初始化本地存储（token / baseUrl）+ 免登账号存储
        SessionStore.init(this)
        // Both stores are initialised before setContent, so the UI, the view model and ApiClient
        // can read them from the first composition.
        CredentialStore.init(this)

        setContent {
            // 状态栏用品牌深色，导航栏用页面底色
            SideEffect {
                // SideEffect runs after each successful composition, so these bar colours are
                // reapplied whenever this content recomposes.
                window.statusBarColor = FieldColors.brandDark.toArgb()
                window.navigationBarColor = FieldColors.bg.toArgb()
            }
            // viewModel() scopes the instance to this activity, so it outlives configuration
            // changes such as rotation.
            val vm: FieldViewModel = viewModel()
            FieldApp(vm)
        }
    }
}
