package com.velrevio.field.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** 底部栏的一个标签：文字、图标与目标页。 */
internal data class BottomTab(val label: String, val icon: ImageVector, val screen: Screen)
