/*
 * Shows the team's field logs for managers, with today's summary, a member filter, keyword search
 * and paging. On entry or a range change, it loads the first team page with the member filter held
 * in the view model, then today's summary. Search, retry and load-more read vm.teamFilterUserId
 * when they run, so they follow the current filter. It reuses the range switch, keyword bar, chip
 * and logList from the my-logs screen, with showUser on so each row shows its submitter.
 */
package com.velrevio.field.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FilterAlt
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrevio.field.app.data.SummaryVO
import com.velrevio.field.app.ui.theme.FieldColors

/** 团队外勤（主管）：今日概况、按成员筛选、关键词搜索、分页列表。 */
@Composable
fun TeamLogsScreen(vm: FieldViewModel, all: Boolean) {
    // The member filter is read at load time; choosing a member on the members screen resets to
    // this screen, so it enters composition again and loads with the new filter.
    LaunchedEffect(all) {
        // The team page is requested before the summary, and the summary call does not take the
        // range flag.
        vm.loadTeam(all, vm.teamFilterUserId)
        vm.loadSummary()
    }
    // Search and retry share this lambda, so both reload the first page with whatever filter is
    // set at the moment they run.
    val reload = { vm.loadTeam(all, vm.teamFilterUserId) }
    Column(Modifier.fillMaxSize().background(FieldColors.bg)) {
        // As on the my-logs screen, the switch resets navigation to TeamLogs with the picked flag
        // instead of loading directly.
        FieldTopBar("团队外勤", totalLabel(all, vm.teamState.total)) { RangeSwitch(all) { vm.resetTo(Screen.TeamLogs(it)) } }
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The summary is always today's, whichever range the list shows.
            vm.summary?.let { s -> item { SummaryCard(s) } }
            item { KeywordBar(vm, reload) }
            item {
                // The members chip spans the full width, and the filter strip below it is drawn in
                // the same list item.
                ActionChip("团队成员", Icons.Rounded.Groups, Modifier.fillMaxWidth()) { vm.go(Screen.Members) }
                // 成员筛选条：显示当前成员，可清除
                if (vm.teamFilterUserId != null) {
                    Spacer(Modifier.height(10.dp))
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(FieldColors.softBlue)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Rounded.FilterAlt, null, Modifier.size(16.dp), tint = FieldColors.brand)
                        Spacer(Modifier.width(6.dp))
                        Text("只看：${vm.teamFilterName ?: "所选成员"}", color = FieldColors.ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        Text(
                            "清除筛选", color = FieldColors.brand, fontSize = 13.sp,
                            modifier = Modifier.clickable {
                                // The filter is cleared in the view model first, and the reload
                                // passes null explicitly rather than reading the filter back.
                                vm.applyMemberFilter(null, null)
                                vm.loadTeam(all, null)
                            }.padding(4.dp),
                        )
                    }
                }
            }
            // Load-more reads the filter at tap time and appends to the current range; showUser
            // turns on the submitter tag in each row.
            logList(
                vm.teamState, showUser = true, onOpen = { vm.go(Screen.Detail(it)) },
                onMore = { vm.loadTeam(all, vm.teamFilterUserId, append = true) }, onRetry = reload,
            )
        }
    }
}

/** 今日概况：日志数 / 提交人数 / 成员数 / 地点数，及未提交成员名单 */
@Composable
private fun SummaryCard(s: SummaryVO) {
    SectionCard {
        // The summary's date string is shown as the card subtitle.
        CardTitle("今日概况", s.date)
        Spacer(Modifier.height(10.dp))
        Row {
            Stat("日志", "${s.logCountInt}")
            Stat("提交人", "${s.submitUserCountInt}")
            // memberCountInt is null when the server sends no usable number.
            Stat("成员", s.memberCountInt?.toString() ?: "-")
            Stat("地点", "${s.placeCountInt}")
        }
        // Only members with a non-blank name are listed, so the bracketed count counts named
        // members, not every entry received.
        val missing = s.notSubmitUsers.orEmpty().mapNotNull { it.userName?.takeIf { n -> n.isNotBlank() } }
        if (missing.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            // This line is left out when no named member is missing.
            Text(
                "未提交（${missing.size}）：${missing.joinToString("、")}",
                color = FieldColors.accent, style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * weight(1f) gives each of the four summary figures an equal quarter of the row.
 */
@Composable
private fun RowScope.Stat(label: String, value: String) {
    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = FieldColors.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Text(label, color = FieldColors.inkSoft, fontSize = 12.sp)
    }
}
