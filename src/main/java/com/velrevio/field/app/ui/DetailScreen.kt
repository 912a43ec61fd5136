package com.velrevio.field.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.velrevio.field.app.ui.theme.FieldColors

/** 外勤详情：各字段、定位、现场照片；可删除时显示删除按钮。 */
@Composable
fun DetailScreen(vm: FieldViewModel, id: String) {
    LaunchedEffect(id) { vm.loadDetail(id) }
    // Set by the delete button, so an earlier submit error from the form never shows here.
    var deleting by remember { mutableStateOf(false) }
    // A detail left over from another record counts as not loaded yet.
    val log = vm.detail?.takeIf { it.id == null || it.id == id }
    Column(Modifier.fillMaxSize().background(FieldColors.bg)) {
        FieldTopBar("外勤详情", log?.workTime, onBack = { vm.back() })
        if (vm.detailLoading || log == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (vm.detailLoading) {
                    CircularProgressIndicator(color = FieldColors.brand)
                } else {
                    Column(Modifier.padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("记录不存在或加载失败", color = FieldColors.inkSoft)
                        Spacer(Modifier.height(16.dp))
                        GhostButton("重新加载") { vm.loadDetail(id) }
                    }
                }
            }
            return@Column
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard {
                CardTitle(log.companyName.orEmpty().ifBlank { "未填写公司" })
                // Managers see the submitter, since their list holds the whole team's records.
                if (vm.isManager()) Info("提交人", listOfNotNull(log.userName, log.deptName).joinToString(" · "))
                Info("联系人", log.contactName)
                Info("主营业务", log.companyBusiness)
                Info("联系电话", log.contactPhone, warn = if (log.phoneValid) null else "号码格式存疑")
                Info("做了什么", log.workDone ?: log.content)
                Info("下一步跟进", log.nextAction)
                Info("工作时间", log.workTime ?: log.createTime)
            }
            SectionCard {
                CardTitle("定位信息")
                Info("地址", log.address)
                Info("坐标", coordLabel(log.longitude, log.latitude, log.locationSource, log.locationAccuracy))
            }
            val photos = log.photos.orEmpty()
            SectionCard {
                CardTitle("现场照片", "${photos.size} 张")
                Spacer(Modifier.height(10.dp))
                if (photos.isEmpty()) Text("暂无照片", color = FieldColors.inkSoft, style = MaterialTheme.typography.bodySmall)
                // 三列缩略图；末行不足三张时用空位补齐，保持同样大小
                photos.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(bottom = 8.dp)) {
                        row.forEach { url ->
                            AsyncImage(
                                model = url,
                                contentDescription = "现场照片",
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(10.dp))
                                    .background(FieldColors.line)
                                    .clickable(onClick = remember(vm, url) { OpenPreviewAction(vm, url) }),
                            )
                        }
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
            if (log.canDelete) {
                if (deleting) vm.submitError?.let { Text(it, color = FieldColors.warn, style = MaterialTheme.typography.bodySmall) }
                // Spins from the tap until the delete fails; on success the screen is left.
                BigButton("删除", primary = false, loading = deleting && vm.submitError == null) {
                    vm.submitError = null
                    deleting = true
                    vm.deleteLog(id) { vm.back() }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** 左标签右内容的一行；内容为空时整行不显示，warn 非空时在内容后加橙色标签 */
@Composable
private fun Info(label: String, value: String?, warn: String? = null) {
    if (value.isNullOrBlank()) return
    Row(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        Text(label, color = FieldColors.inkSoft, style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(76.dp))
        Column(Modifier.weight(1f)) {
            Text(value, color = FieldColors.ink, style = MaterialTheme.typography.bodyMedium)
            if (warn != null) {
                Spacer(Modifier.height(4.dp))
                FieldTag(warn, TagTone.Orange)
            }
        }
    }
}
