/*
 * Renders the profile tab: the account card from SessionStore, the field-log statistics, a
 * draft-box entry, the server address editor and sign-out. Stats are requested through
 * vm.loadProfileStats on entering the tab and read back from vm.profileStats. Its loading and
 * failed flags decide both the card subtitle and each number's placeholder. The server address is
 * edited in local state and only reaches the view model through vm.saveServerUrl when 保存 is
 * tapped; the field is then refilled from vm.serverUrl.
 */
package com.velrevio.field.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrevio.field.app.data.SessionStore
import com.velrevio.field.app.ui.theme.FieldColors

/** 我的：账号信息、外勤统计、草稿箱入口、服务器地址、退出登录。 */
@Composable
fun ProfileScreen(vm: FieldViewModel) {
    // Runs each time the tab is entered; the view model drops a call while a load is in flight.
    LaunchedEffect(Unit) { vm.loadProfileStats() }
    // The field starts from the saved address; edits stay local until 「保存」 is tapped.
    var url by remember { mutableStateOf(vm.serverUrl) }
    // Stats and the draft count are read once per composition and shared by every place below that
    // shows them.
    val stats = vm.profileStats
    val drafts = vm.draftCount

    Column(Modifier.fillMaxSize().background(FieldColors.bg)) {
        FieldTopBar("我的", "账号与设置")
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 账号卡片（来自登录时保存的会话）
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(46.dp).clip(RoundedCornerShape(23.dp)).background(FieldColors.softBlue),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Rounded.Person, null, tint = FieldColors.brand) }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        // A null name or department falls back to placeholder text; a blank value
                        // is shown as it is.
                        Text(SessionStore.name ?: "未命名", color = FieldColors.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                        Text(SessionStore.deptName ?: "未分配部门", color = FieldColors.inkSoft, style = MaterialTheme.typography.bodySmall)
                    }
                    // Text and tone come from the same check: managers get an orange 主管 tag,
                    // everyone else a gray 员工 tag.
                    FieldTag(if (vm.isManager()) "主管" else "员工", if (vm.isManager()) TagTone.Orange else TagTone.Gray)
                }
                Spacer(Modifier.height(12.dp))
                // InfoLine shows null or blank account fields as 未填写.
                InfoLine("工号", SessionStore.employeeNo)
                InfoLine("手机", SessionStore.phone)
                InfoLine("所属团队", SessionStore.teamNames)
            }
            // 外勤统计：加载中显示「…」，失败显示「—」
            SectionCard {
                // Loading is checked before failed, so if both flags are set the subtitle still
                // says 加载中…. A finished load passes null, and no subtitle is shown.
                CardTitle("外勤统计", if (stats.loading) "加载中…" else if (stats.failed) "加载失败" else null)
                Spacer(Modifier.height(10.dp))
                Row {
                    // Each cell gets the whole stats object so it can swap its number for a
                    // placeholder matching the subtitle.
                    StatCell("累计记录", stats.total, stats)
                    StatCell("今日记录", stats.today, stats)
                    StatCell("今日地点", stats.todayPlaces, stats)
                }
            }
            // 草稿箱入口；条数每次重组时从本地读取
            SectionCard(Modifier.clickable { vm.go(Screen.Drafts) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Inbox, null, Modifier.size(20.dp), tint = FieldColors.brand)
                    Spacer(Modifier.width(8.dp))
                    Text("草稿箱", color = FieldColors.ink, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    // A positive count shows an orange tag with the number awaiting upload. Zero,
                    // or any count not above zero, shows the gray "0 条" tag.
                    if (drafts > 0) FieldTag("$drafts 条待补传", TagTone.Orange) else FieldTag("0 条", TagTone.Gray)
                    Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = FieldColors.inkSoft)
                }
            }
            // 服务器地址
            SectionCard {
                // Edits change only the local url. The hint keeps showing the saved address, so
                // the two can differ until 保存 is tapped.
                FieldInput(
                    label = "服务器地址", value = url, onValueChange = { url = it },
                    placeholder = "https://…/api/", singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    hint = "当前：${vm.serverUrl}",
                )
                Spacer(Modifier.height(10.dp))
                // The field is refilled from the view model, so a blank entry shows the default
                // address the store falls back to.
                BigButton("保存", primary = false) { vm.saveServerUrl(url.trim()); url = vm.serverUrl }
            }
            // Sign-out is handed entirely to vm.logout().
            GhostButton("退出登录") { vm.logout() }
            Spacer(Modifier.height(12.dp))
        }
    }
}

/** 账号信息行：左标签，右值；空值显示「未填写」 */
@Composable
private fun InfoLine(label: String, value: String?) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        // A fixed 72.dp label column keeps the values of all rows aligned.
        Text(label, color = FieldColors.inkSoft, style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(72.dp))
        // Blank strings count as empty, so values made only of whitespace also show 未填写.
        Text(value?.takeIf { it.isNotBlank() } ?: "未填写", color = FieldColors.ink, style = MaterialTheme.typography.bodySmall)
    }
}

/** 统计格：数字在上，说明在下 */
@Composable
private fun RowScope.StatCell(label: String, value: Int, stats: FieldViewModel.ProfileStats) {
    // weight(1f) gives each cell an equal share of the row, so the three cells split it into
    // thirds.
    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
        // Same precedence as the card subtitle: loading shows …, failed shows —, and otherwise the
        // number is shown.
        val text = if (stats.loading) "…" else if (stats.failed) "—" else value.toString()
        Text(text, color = FieldColors.brand, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(label, color = FieldColors.inkSoft, style = MaterialTheme.typography.labelSmall)
    }
}
