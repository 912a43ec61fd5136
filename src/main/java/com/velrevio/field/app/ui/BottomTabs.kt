/*
 * Draws the app's bottom tab bar from a FieldViewModel. The tab list depends on vm.isManager(),
 * the highlighted tab is worked out from vm.screen, and tapping a tab calls vm.resetTo with that
 * tab's screen.
 */
package com.velrevio.field.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.PersonOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velrevio.field.app.ui.theme.FieldColors

/**
 * Checks only the Screen subtype and ignores constructor arguments, so Screen.MyLogs(true) counts
 * as a tab screen just like Screen.MyLogs(false).
 */
fun isTabScreen(screen: Screen): Boolean = screen is Screen.MyLogs || screen is Screen.TeamLogs || screen is Screen.Profile

@Composable
fun FieldBottomBar(vm: FieldViewModel) {
    // Both lists hold two tabs with Profile second, which the index mapping below depends on.
    val tabs = if (vm.isManager()) {
        listOf(
            BottomTab("\u56e2\u961f\u65e5\u5fd7", Icons.Rounded.Groups, Screen.TeamLogs(false)),
            BottomTab("\u6211\u7684", Icons.Rounded.PersonOutline, Screen.Profile)
        )
    } else {
        listOf(
            BottomTab("\u65e5\u5fd7", Icons.Rounded.Description, Screen.MyLogs(false)),
            BottomTab("\u6211\u7684", Icons.Rounded.PersonOutline, Screen.Profile)
        )
    }
    // Profile is always the second tab; every other tab screen maps to the first
    val selectedIndex = when (vm.screen) {
        is Screen.Profile -> 1
        else -> 0
    }
    Column(Modifier.fillMaxWidth().background(Color.White), verticalArrangement = Arrangement.Top) {
        // A 1dp divider in FieldColors.line sits above the 56dp tab row.
        Box(Modifier.fillMaxWidth().height(1.dp).background(FieldColors.line))
        Row(
            Modifier.fillMaxWidth().height(56.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The selected flag drives both the color and the font weight.
            tabs.forEachIndexed { index, tab ->
                val selected = index == selectedIndex
                // The icon tint and the label share this color, so the selected tab shows both in
                // FieldColors.brand.
                val color = if (selected) FieldColors.brand else FieldColors.inkSoft
                // With weight(1f), the two tabs split the width equally. Tapping the tab that is
                // already selected does nothing. For example, on MyLogs a tap on index 1 calls
                // resetTo(Screen.Profile).
                Column(
                    Modifier.weight(1f).height(56.dp).clickable { if (index != selectedIndex) vm.resetTo(tab.screen) },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The 9dp top space, 22dp icon and 3dp gap stack the content from the top of
                    // the 56dp cell, with the label below them.
                    Spacer(Modifier.height(9.dp))
                    Icon(tab.icon, tab.label, tint = color, modifier = Modifier.size(22.dp))
                    Spacer(Modifier.height(3.dp))
                    Text(tab.label, color = color, fontSize = 12.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
                }
            }
        }
    }
}
