/*
 * Gates location-dependent actions behind permission and the system location switch, then shows
 * one guide dialog when either is missing. rememberLocationGuard keeps a LocationGuardState and
 * points its launchPermission at a system permission request. When that request returns, the code
 * sets issue to PERMISSION or SWITCH, or clears issue and runs the pending callback.
 * LocationGuideDialog appears only while issue is set. All three of its exits clear issue and take
 * the pending callback, so that callback runs once, whichever way the user leaves.
 */
package com.velrevio.field.app.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.velrevio.field.app.location.LocationProvider
import com.velrevio.field.app.ui.theme.FieldColors

@Composable
fun rememberLocationGuard(): LocationGuardState {
    val ctx = LocalContext.current
    // remember has no keys, so recompositions keep the same state object, along with the pending
    // callback it holds.
    val state = remember { LocationGuardState(ctx) }

    // 权限回来：一次性弹系统授权框，结果回来要么放行 pending，要么给引导
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val granted = result.values.any { it } || LocationProvider.hasPermission(ctx)
        // Permission is checked before the switch. Granting either permission, or already holding
        // one, counts as granted: fine denied but coarse allowed gives granted = true.
        when {
            !granted -> state.issue = LocationIssue.PERMISSION
            // The pending callback is kept here, so the dialog's exits can still run it later.
            !LocationProvider.isLocationEnabled(ctx) -> state.issue = LocationIssue.SWITCH
            else -> { state.issue = null; state.takePending()?.invoke() }
        }
    }
    // 把“该拉哪个权限框”注册进 state
    state.launchPermission = {
        launcher.launch(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ))
    }
    // launchPermission is reassigned on every recomposition, so it always calls the current
    // launcher.
    return state
}

/**
 * 统一的定位引导弹窗。issue 非空时弹出，两个去向：
 *  - PERMISSION：点「去授权」→ 打开本 App 的系统权限设置页
 *  - SWITCH：点「去开启」→ 打开系统定位开关页
 * 无论点哪个按钮还是关闭弹窗，都会关掉引导并执行 pending。
 */
@Composable
fun LocationGuideDialog(guard: LocationGuardState) {
    val ctx = LocalContext.current
    // Reading issue subscribes this composable to it, so setting or clearing issue shows or hides
    // the dialog.
    val issue = guard.issue ?: return
    AlertDialog(
        onDismissRequest = { guard.dismiss(); guard.takePending()?.invoke() },
        title = {
            Text(when (issue) {
                LocationIssue.PERMISSION -> "需要定位权限"
                LocationIssue.SWITCH -> "请打开手机定位服务"
            })
        },
        text = {
            Text(when (issue) {
                LocationIssue.PERMISSION ->
                    "外勤记录要带经纬度和地址，需要定位权限。请在系统设置里允许「晴川助手」访问位置，选「使用期间允许」。"
                LocationIssue.SWITCH ->
                    "手机系统的「定位服务」开关当前是关闭的，应用拿不到坐标。请在系统设置里打开定位开关后重新定位。"
            })
        },
        confirmButton = {
            TextButton(
                onClick = {
                    when (issue) {
                        // The settings page opens, and pending runs straight away below it, before
                        // the user comes back.
                        LocationIssue.PERMISSION -> LocationProvider.openAppPermissionSettings(ctx)
                        LocationIssue.SWITCH -> LocationProvider.openLocationSettings(ctx)
                    }
                    guard.dismiss(); guard.takePending()?.invoke()
                },
            ) {
                Text(
                    if (issue == LocationIssue.PERMISSION) "去授权" else "去开启",
                    color = FieldColors.brand,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = { guard.dismiss(); guard.takePending()?.invoke() }) { Text("取消") }
        },
        containerColor = Color.White,
        titleContentColor = FieldColors.ink,
        textContentColor = FieldColors.ink,
    )
}
