/*
 * Holds the app's colour palette and a MaterialTheme wrapper that maps those colours onto a light
 * Material 3 scheme.
 */
package com.velrevio.field.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 品牌色板 */
object FieldColors {
    val bg = Color(0xFFF4F6FA)          // 页面底色
    val brand = Color(0xFF1E5EFF)       // 品牌蓝：主按钮、选中、链接
    val brandDark = Color(0xFF1546C8)   // 状态栏、渐变深端
    val line = Color(0xFFE3E7EE)        // 分隔线、描边
    val ink = Color(0xFF1F2430)         // 正文
    val inkSoft = Color(0xFF6B7280)     // 次要文字
    val warn = Color(0xFFD93025)        // 错误
    val softBlue = Color(0xFFEAF1FF)    // 浅蓝底
    val accent = Color(0xFFE07B00)      // 提醒（橙）
}

@Composable
fun MioraFieldTheme(content: @Composable () -> Unit) {
    // Only primary, onPrimary, background, surface, onSurface and error are set; every other role
    // keeps lightColorScheme's defaults. Screens that read FieldColors directly are not affected
    // by this scheme.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = FieldColors.brand,
            onPrimary = Color.White,
            background = FieldColors.bg,
            surface = Color.White,
            onSurface = FieldColors.ink,
            error = FieldColors.warn,
        ),
        content = content,
    )
}
