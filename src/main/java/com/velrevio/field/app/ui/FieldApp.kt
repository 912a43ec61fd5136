/*
 * Renders the app's top-level UI from the view model's current screen, wrapping the chosen page in
 * the theme and layering a location dialog over it. A one-shot effect keyed on the screen runs the
 * location check the first time a non-login screen appears, and it writes to the guard state that
 * the dialog reads.
 */
package com.velrevio.field.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.velrevio.field.app.location.LocationProvider
import com.velrevio.field.app.ui.theme.FieldColors
import com.velrevio.field.app.ui.theme.MioraFieldTheme

/** 根路由 :Screen 决定显示哪个页面;底部 Tab 仅在 Tab 页显示;全局定位守卫弹窗 */
@Composable
fun FieldApp(vm: FieldViewModel) {
    val ctx = LocalContext.current
    val locationGuard = rememberLocationGuard()
    // Kept with remember rather than rememberSaveable, so it survives recomposition but not a
    // configuration change.
    var askedLocation by remember { mutableStateOf(false) }

    // 离开登录页后检查一次定位:无权限则请求,定位关闭则引导开启
    LaunchedEffect(vm.screen) {
        if (!askedLocation && vm.screen !is Screen.Login) {
            // Set before the checks, so later screen changes skip them even if the user ignores
            // the prompt.
            askedLocation = true
            if (!LocationProvider.hasPermission(ctx)) {
                locationGuard.ensure { }
            } else if (!LocationProvider.isLocationEnabled(ctx)) {
                // Reached only when permission is held but location services are off; the dialog
                // below reads this issue.
                locationGuard.issue = LocationIssue.SWITCH
            }
        }
    }

    MioraFieldTheme {
        Box(Modifier.fillMaxSize().background(FieldColors.bg)) {
            Column(Modifier.fillMaxSize()) {
                // weight(1f) gives the page the height left after the bottom bar, keeping the bar
                // pinned below it.
                Box(Modifier.weight(1f)) {
                    // Binding s smart-casts each branch, so per-screen arguments like all, id and
                    // path can be read.
                    when (val s = vm.screen) {
                        is Screen.Login -> LoginScreen(vm)
                        is Screen.MyLogs -> MyLogsScreen(vm, s.all)
                        is Screen.TeamLogs -> TeamLogsScreen(vm, s.all)
                        is Screen.Add -> AddScreen(vm)
                        is Screen.Camera -> CameraScreen(vm)
                        is Screen.Detail -> DetailScreen(vm, s.id)
                        is Screen.Members -> MemberScreen(vm)
                        is Screen.Profile -> ProfileScreen(vm)
                        is Screen.Drafts -> DraftsScreen(vm)
                        is Screen.Preview -> PreviewScreen(vm, s.path)
                    }
                }
                if (isTabScreen(vm.screen)) FieldBottomBar(vm)
            }
        }

        // 全局定位守卫弹窗(任意页上层)
        LocationGuideDialog(locationGuard)
    }
}
