package com.velrevio.field.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velrevio.field.app.ui.theme.FieldColors

/** 离线草稿箱：一键补传、逐条重试/补定位/删除。 */
@Composable
fun DraftsScreen(vm: FieldViewModel) {
    // vm.drafts is only a snapshot of the store, so it is reread each time the screen opens.
    LaunchedEffect(Unit) { vm.refreshDrafts() }
    val drafts = vm.drafts

    Column(Modifier.fillMaxSize().background(FieldColors.bg)) {
        FieldTopBar("草稿箱", "未联网时暂存的记录，联网后补传", onBack = { vm.back() })
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 一键补传 + 反馈；空箱时也可点，由 vm 回「没有可补传的草稿」
            item {
                BigButton("一键补传", onClick = remember(vm) { FlushDrafts(vm) })
                vm.flushMessage?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, color = FieldColors.brand, style = MaterialTheme.typography.bodySmall)
                }
                vm.draftFixMessage?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, color = FieldColors.accent, style = MaterialTheme.typography.bodySmall)
                }
            }
            // 空状态
            if (drafts.isEmpty()) {
                item {
                    Column(
                        Modifier.fillMaxWidth().padding(top = 48.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(Icons.Rounded.Inbox, null, Modifier.size(48.dp), tint = FieldColors.line)
                        Spacer(Modifier.height(8.dp))
                        Text("草稿箱是空的", color = FieldColors.ink, style = MaterialTheme.typography.titleMedium)
                        Text("提交失败或暂存的记录会出现在这里", color = FieldColors.inkSoft, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // Keyed by clientLogId, so a card keeps its place while others are removed above it.
            items(drafts, key = { it.clientLogId }) { draft ->
                // Only both coordinates count as a location; an address alone does not.
                val hasLoc = draft.longitude != null && draft.latitude != null
                SectionCard {
                    DraftCardContent(hasLoc, draft, vm)
                    // 删除：直接移出草稿箱，连同未上传的内容
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Spacer(Modifier.weight(1f))
                        TextButton(onClick = remember(vm, draft) { DeleteDraft(vm, draft) }) {
                            Icon(Icons.Rounded.DeleteOutline, null, Modifier.size(16.dp), tint = FieldColors.warn)
                            Spacer(Modifier.width(4.dp))
                            Text("删除", color = FieldColors.warn)
                        }
                    }
                }
            }
        }
    }
}
