/*
 * Tracks which location prerequisite is missing and holds at most one deferred callback. ensure
 * runs the callback now when everything is ready; otherwise it parks the callback until the
 * permission result or the guide dialog releases it.
 */
package com.velrevio.field.app.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velrevio.field.app.location.LocationProvider

/**
 * 统一的定位引导状态机。要拿定位的操作都走同一套：
 *   - 没权限 → 系统权限框 → 拒绝就弹定位引导
 *   - 定位开关关着 → 弹定位引导（去开启）
 *   - 都就绪 → 回调 onReady
 *
 * 用法：val loc = rememberLocationGuard()，触发处 loc.ensure { 拉坐标 }，
 *      整屏尾部放一句 LocationGuideDialog(loc)。
 */
class LocationGuardState(private val ctx: Context) {
    /**
     * Compose state, so any composable that reads it recomposes when it changes.
     */
    var issue: LocationIssue? by mutableStateOf(null)
        internal set
    internal var pendingReady: (() -> Unit)? = null

    /** 由 rememberLocationGuard 填充：弹系统定位授权框 */
    internal var launchPermission: () -> Unit = {}

    fun ensure(onReady: () -> Unit) {
        when {
            // A second ensure before release overwrites pendingReady, so only the latest onReady
            // survives.
            !LocationProvider.hasPermission(ctx) -> { pendingReady = onReady; launchPermission() }
            !LocationProvider.isLocationEnabled(ctx) -> { pendingReady = onReady; issue = LocationIssue.SWITCH }
            else -> onReady()
        }
    }

    internal fun dismiss() { issue = null }
    /**
     * Clearing on read means a callback runs at most once, even if several exits call this.
     */
    internal fun takePending(): (() -> Unit)? = pendingReady.also { pendingReady = null }
}
