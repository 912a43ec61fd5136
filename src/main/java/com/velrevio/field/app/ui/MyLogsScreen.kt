/*
 * Shows the signed-in user's field logs for today or for all time, with keyword search, paging and
 * shortcuts to the add form and the draft box. MyLogsScreen starts a load through vm.loadMy when
 * it enters composition or when the range flag changes, then renders vm.myState. Search, retry and
 * load-more all call loadMy again, and load-more passes append = true. The range switch, keyword
 * bar, chips, the logList builder and LogRow are internal so the team screen can reuse them.
 * logList only emits LazyColumn items, so it must be called inside a LazyColumn's content.
 */
package com.velrevio.field.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddCircle
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrevio.field.app.data.FieldLogVO
import com.velrevio.field.app.ui.theme.FieldColors

/** 我的外勤：今日 / 全部、关键词搜索、分页列表，新增与草稿箱入口。 */
@Composable
fun MyLogsScreen(vm: FieldViewModel, all: Boolean) {
    // Keyed on `all`: switching today/all keeps this composable and only reruns the load.
    LaunchedEffect(all) { vm.loadMy(all) }
    // Read once per composition, so the top-bar total and the list items below come from the same
    // state value.
    val st = vm.myState
    Column(Modifier.fillMaxSize().background(FieldColors.bg)) {
        // The switch does not load by itself: it resets navigation to MyLogs with the picked flag,
        // and the reload comes from the LaunchedEffect above once the screen is composed with that
        // flag.
        FieldTopBar("我的外勤", totalLabel(all, st.total)) { RangeSwitch(all) { vm.resetTo(Screen.MyLogs(it)) } }
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Search passes no keyword: loadMy reads it from the view model, where KeywordBar
            // stores each edit, and starts again from the first page of the current range.
            item { KeywordBar(vm) { vm.loadMy(all) } }
            // 新增 + 草稿箱；draftCount 每次重组时现读
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    ActionChip("新增", Icons.Rounded.AddCircle, Modifier.weight(1f)) { vm.go(Screen.Add) }
                    // The badge is always a string here, so the tag shows even when the count is
                    // zero, reading "0".
                    ActionChip("草稿箱", Icons.Rounded.Inbox, Modifier.weight(1f), badge = "${vm.draftCount}") { vm.go(Screen.Drafts) }
                }
            }
            // Load-more appends the next page of the current range; retry reloads without append,
            // the same call as the initial load.
            logList(
                st, showUser = false, onOpen = { vm.go(Screen.Detail(it)) },
                onMore = { vm.loadMy(all, append = true) }, onRetry = { vm.loadMy(all) },
            )
        }
    }
}

/** 顶栏副标题：范围 + 总数，如「今日记录 · 共 12 条」 */
internal fun totalLabel(all: Boolean, total: Int): String = "${if (all) "全部" else "今日"}记录 · 共 $total 条"

/** 顶栏右侧的 今日 / 全部 分段切换（品牌蓝底上用白色） */
@Composable
internal fun RangeSwitch(all: Boolean, onPick: (Boolean) -> Unit) {
    Row(Modifier.clip(RoundedCornerShape(9.dp)).background(Color.White.copy(alpha = 0.16f)).padding(3.dp)) {
        // Each segment compares its value with the current flag. The selected one is drawn white
        // with brand text and has its click disabled, so tapping it again triggers no reset.
        listOf(false to "今日", true to "全部").forEach { (value, label) ->
            val on = value == all
            Text(
                label,
                color = if (on) FieldColors.brand else Color.White,
                fontSize = 13.sp,
                modifier = Modifier.clip(RoundedCornerShape(7.dp))
                    .background(if (on) Color.White else Color.Transparent)
                    .clickable(enabled = !on) { onPick(value) }.padding(horizontal = 12.dp, vertical = 5.dp),
            )
        }
    }
    Spacer(Modifier.width(8.dp))
}

/** 关键词输入 + 「搜索」；关键词存在 vm.listKeyword，我的 / 团队列表共用 */
@Composable
internal fun KeywordBar(vm: FieldViewModel, onSearch: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Typing only writes through vm.setKeyword; nothing loads until the keyboard's search
        // action or the 搜索 button calls onSearch.
        OutlinedTextField(
            value = vm.listKeyword,
            onValueChange = vm::setKeyword,
            modifier = Modifier.weight(1f),
            placeholder = { Text("公司 / 联系人 / 地址", color = FieldColors.inkSoft) },
            leadingIcon = { Icon(Icons.Rounded.Search, null, tint = FieldColors.inkSoft) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch() }),
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = FieldColors.brand, unfocusedBorderColor = FieldColors.line,
                focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
            ),
        )
        Spacer(Modifier.width(8.dp))
        // A clickable Text serves as the search button and calls the same onSearch as the keyboard
        // action.
        Text(
            "搜索", color = Color.White, fontSize = 14.sp,
            modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(FieldColors.brand)
                .clickable(onClick = onSearch).padding(horizontal = 14.dp, vertical = 12.dp),
        )
    }
}

/** 浅蓝底入口按钮：图标 + 文字，可带右侧计数 */
@Composable
internal fun ActionChip(text: String, icon: ImageVector, modifier: Modifier = Modifier, badge: String? = null, onClick: () -> Unit) {
    // The caller's modifier comes first, so weights or widths set by the caller apply to the whole
    // chip. Clip precedes background and clickable, so both the fill and the ripple follow the
    // rounded shape.
    Row(
        modifier.clip(RoundedCornerShape(10.dp)).background(FieldColors.softBlue).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = FieldColors.brand)
        Spacer(Modifier.width(6.dp))
        Text(text, color = FieldColors.brand, fontSize = 14.sp)
        // A null badge leaves out both the spacer and the tag; an empty string would still draw an
        // empty tag.
        if (badge != null) {
            Spacer(Modifier.width(6.dp))
            FieldTag(badge)
        }
    }
}

/**
 * 列表区：出错重试、空态、记录卡片、加载更多。出错时已加载的条目照常显示。
 */
internal fun LazyListScope.logList(
    st: ListUiState,
    showUser: Boolean,
    onOpen: (String) -> Unit,
    onMore: () -> Unit,
    onRetry: () -> Unit,
) {
    // The error row is emitted before any log items, so a failed load-more shows its message above
    // the entries already loaded.
    st.error?.let { err ->
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(err, color = FieldColors.warn, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                Icon(FieldIcons.Refresh, null, Modifier.size(16.dp), tint = FieldColors.brand)
                Text("重试", color = FieldColors.brand, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onRetry).padding(4.dp))
            }
        }
    }
    // With no items, the list shows a centred spinner while loading and the empty text only when
    // there is no error. When an error row is already above it, the box stays blank.
    if (st.items.isEmpty()) {
        item {
            Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
                if (st.loading) CircularProgressIndicator(color = FieldColors.brand)
                else if (st.error == null) Text("暂无外勤记录", color = FieldColors.inkSoft)
            }
        }
        // Returning here skips the load-more footer, which is only offered once at least one item
        // is shown.
        return
    }
    // Items are placed by position with no key. A row whose log has a null id is drawn, but its
    // click does nothing.
    items(st.items) { log -> LogRow(log, showUser) { log.id?.let(onOpen) } }
    // While a page is loading, the footer shows text instead of the button, so load-more cannot be
    // tapped again until that load ends.
    if (st.hasMore) {
        item {
            if (st.loading) {
                Text("加载中…", color = FieldColors.inkSoft, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(12.dp))
            } else {
                GhostButton("加载更多", onMore)
            }
        }
    }
}

/** 一条外勤记录：公司（联系人）、时间、地址；团队列表另显示提交人 */
@Composable
internal fun LogRow(log: FieldLogVO, showUser: Boolean, onClick: () -> Unit) {
    SectionCard(Modifier.clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null or blank company name falls back to the placeholder; the title is cut to one
            // line with an ellipsis.
            Text(
                log.companyName.orEmpty().ifBlank { "未填写公司" },
                style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The submitter tag appears only when the caller asks for it, as the team list does,
            // and only for a non-blank name.
            if (showUser && !log.userName.isNullOrBlank()) FieldTag(log.userName)
        }
        Spacer(Modifier.height(4.dp))
        // The subtitle joins contact and time with " · " and drops blank parts: with a blank
        // contact and a time of 09:30, it reads just "09:30". createTime is used only when
        // workTime is null, not when it is blank.
        Text(
            listOf(log.contactName.orEmpty(), (log.workTime ?: log.createTime).orEmpty()).filter { it.isNotBlank() }.joinToString(" · "),
            color = FieldColors.inkSoft, style = MaterialTheme.typography.bodySmall,
        )
        // The address line and its pin icon are left out for a null or blank address.
        if (!log.address.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.LocationOn, null, Modifier.size(14.dp), tint = FieldColors.inkSoft)
                Spacer(Modifier.width(3.dp))
                Text(log.address, color = FieldColors.inkSoft, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
