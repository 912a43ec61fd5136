/*
 * Builds the Compose screen for adding a field record from the draft held in the view model. On
 * entry it creates a draft if none exists and requests a location fix. It then shows the location,
 * a photo grid, six text fields, the work time, a live text preview, and the submit and save
 * actions. Every edit goes through vm.updateDraft with a copied draft, so the screen keeps no form
 * state of its own. Photos come from the camera screen or from the system picker, which copies
 * each chosen image into a new file before attaching it. buildContent joins the filled fields into
 * the preview text.
 */
package com.velrevio.field.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddAPhoto
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrevio.field.app.data.Draft
import com.velrevio.field.app.data.DraftStore
import com.velrevio.field.app.data.Repo
import com.velrevio.field.app.ui.theme.FieldColors
import com.velrevio.field.app.util.ImageUtils

@Composable
fun AddScreen(vm: FieldViewModel) {
    val ctx = LocalContext.current
    // The same guard is passed to LocationGuideDialog at the end of the Box. That puts its dialog
    // above the whole screen, and both location requests here run through its ensure block.
    val locationGuard = rememberLocationGuard()
    // A LaunchedEffect keyed on Unit runs once each time this composable enters composition, not
    // on every recomposition. Because newDraft runs only when vm.draft is null, a draft already
    // held by the view model is kept and is not replaced by an empty one.
    LaunchedEffect(Unit) {
        if (vm.draft == null) vm.newDraft()
        locationGuard.ensure { vm.locate() }
    }
    // GetMultipleContents hands back the list of picked Uris, and that list is empty when the user
    // cancels. Only the first nine Uris are copied.
    val albumLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        // 从相册选图：最多 9 张，逐张复制到新文件后附加到草稿
        uris.take(9).forEach { uri ->
            val out = ImageUtils.newPhotoFile(ctx, prefix = "album")
            // Any exception thrown while opening or copying is caught here. An unreadable image is
            // skipped, and the loop still goes on to the remaining Uris.
            val ok = runCatching {
                ctx.contentResolver.openInputStream(uri)?.use { input ->
                    out.outputStream().use { input.copyTo(it) }
                }
            }.isSuccess
            if (ok) vm.attachPhoto(out)
        }
    }

    Box(Modifier.fillMaxSize().background(FieldColors.bg)) {
        // The Column sits inside a Box so that the location dialog can be layered over it.
        Column(Modifier.fillMaxSize()) {
            FieldTopBar("新增外勤记录", "拍照 + 定位自动记录，提交后同步服务器", onBack = { vm.back() })
            // The draft is read into a local value so the null check below smart-casts it for the
            // rest of the column. While newDraft has not yet filled it, only a spinner is shown.
            val d = vm.draft
            if (d == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = FieldColors.brand)
                }
                // This return leaves only the Column lambda. LocationGuideDialog after it is still
                // composed while the spinner shows.
                return@Column
            }
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // 定位卡片
                item {
                    SectionCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Rounded.LocationOn, null, Modifier.size(18.dp), tint = FieldColors.brand)
                            Spacer(Modifier.width(6.dp))
                            Text("当前位置", style = MaterialTheme.typography.titleMedium)
                            Spacer(Modifier.weight(1f))
                            // The link is disabled while a request is running, so repeated taps
                            // cannot start overlapping locate calls. Re-locating goes through the
                            // guard just as the first request does.
                            Text(
                                if (vm.locating) "定位中…" else "重新定位",
                                modifier = Modifier.clickable(enabled = !vm.locating) { locationGuard.ensure { vm.locate() } },
                                color = FieldColors.brand, fontSize = 13.sp,
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        // A blank address shows a progress message while locating and a "not
                        // obtained" message otherwise.
                        Text(
                            d.address.ifBlank { if (vm.locating) "正在获取地址…" else "未取得地址" },
                            color = FieldColors.ink,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(3.dp))
                        // When coordLabel returns null, the fixed "no coordinates" text is shown
                        // instead.
                        val lngLat = coordLabel(d.longitude, d.latitude, d.locationSource, d.locationAccuracy) ?: "暂无经纬度"
                        Text(lngLat, color = FieldColors.inkSoft, style = MaterialTheme.typography.labelSmall)
                        // This local copy lets the null check smart-cast the error message.
                        val locError = vm.locError
                        if (locError != null) {
                            Spacer(Modifier.height(6.dp))
                            Text(locError, color = FieldColors.accent, fontSize = 12.sp)
                        }
                        // The input gets an empty onValueChange, so the address can only change
                        // through vm.locate filling the draft.
                        Spacer(Modifier.height(12.dp))
                        // 地址只读，由定位自动填入
                        FieldInput(
                            label = "地址",
                            value = d.address,
                            placeholder = "定位后自动填入",
                            onValueChange = {},
                            maxLength = 120,
                            readOnly = true,
                        )
                    }
                }
                // 照片
                item {
                    SectionCard {
                        // The counter shows the current photo count against the limit of nine.
                        CardTitle("现场照片", "${d.localPhotos.size}/9")
                        Spacer(Modifier.height(10.dp))
                        // 九宫格（含一个"拍照"占位格）
                        val cells = d.localPhotos.size + 1
                        // This is ceiling division over three columns, and it counts the camera
                        // cell as one cell. For example, 4 photos give 5 cells, (5 + 2) / 3 = 2
                        // rows, and a height of 208dp.
                        val rows = (cells + 2) / 3
                        // A lazy grid nested in a LazyColumn item cannot be measured with
                        // unbounded height, so it gets a fixed height. Each row is given 104dp.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(3),
                            modifier = Modifier.fillMaxWidth().height((rows * 104).dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Tapping a photo opens its preview; its close button removes it.
                            photoItems(vm, d.localPhotos)
                            // The camera cell appears only while there are fewer than nine photos.
                            // That is the only way into the camera from here, so the camera path
                            // stops adding once the grid is full.
                            if (d.localPhotos.size < 9) {
                                item {
                                    Column(
                                        Modifier
                                            .aspectRatio(1f)
                                            .clip(RoundedCornerShape(10.dp))
                                            .background(FieldColors.softBlue)
                                            .clickable { vm.go(Screen.Camera) },
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                        verticalArrangement = Arrangement.Center,
                                    ) {
                                        Icon(Icons.Rounded.PhotoCamera, null, tint = FieldColors.brand)
                                        Spacer(Modifier.height(4.dp))
                                        Text("拍照", color = FieldColors.brand, fontSize = 13.sp)
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        // 相册入口 + 压缩提示
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Row(
                                Modifier
                                    .clip(RoundedCornerShape(9.dp))
                                    .background(FieldColors.softBlue)
                                    .clickable { albumLauncher.launch("image/*") }
                                    .padding(horizontal = 12.dp, vertical = 7.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(Icons.Rounded.AddAPhoto, null, Modifier.size(16.dp), tint = FieldColors.brand)
                                Spacer(Modifier.width(5.dp))
                                Text("从相册添加", color = FieldColors.brand, fontSize = 13.sp)
                            }
                            Spacer(Modifier.weight(1f))
                            Text("自动压缩至长边 1600px", color = FieldColors.inkSoft, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                // 工作内容（6 个填空字段）
                item {
                    SectionCard {
                        CardTitle("工作内容", "按填空自动拼成一句完整记录")
                        Spacer(Modifier.height(12.dp))
                        // Each field writes back through updateDraft with a copy that changes only
                        // its own property. The ranges in the hints are display text; this file
                        // checks nothing beyond passing maxLength to FieldInput.
                        FieldInput(
                            label = "公司名称",
                            value = d.companyName,
                            placeholder = "拜访的公司 / 机构全称",
                            onValueChange = { v -> vm.updateDraft { it.copy(companyName = v) } },
                            required = true,
                            maxLength = 60,
                            hint = "2~60 个字，例如「示例市样板服务站」",
                        )
                        Spacer(Modifier.height(12.dp))
                        FieldInput(
                            label = "联系人",
                            value = d.contactName,
                            placeholder = "这次见到的是谁，如「王院长」",
                            onValueChange = { v -> vm.updateDraft { it.copy(contactName = v) } },
                            required = true,
                            maxLength = 20,
                            hint = "2~20 个字",
                        )
                        Spacer(Modifier.height(12.dp))
                        FieldInput(
                            label = "公司主营业务",
                            value = d.companyBusiness,
                            placeholder = "如「社区医疗服务 / 家庭医生签约」",
                            onValueChange = { v -> vm.updateDraft { it.copy(companyBusiness = v) } },
                            required = true,
                            maxLength = 80,
                            hint = "2~80 个字",
                        )
                        Spacer(Modifier.height(12.dp))
                        // This is the only optional text field, since it has no required flag. The
                        // Phone keyboard type changes only the on-screen keyboard and does not
                        // filter characters.
                        FieldInput(
                            label = "联系方式（电话）",
                            value = d.contactPhone,
                            placeholder = "手机号或座机，选填",
                            onValueChange = { v -> vm.updateDraft { it.copy(contactPhone = v) } },
                            maxLength = 20,
                            hint = "选填；格式不规范也可以提交，仅做提醒",
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        )
                        Spacer(Modifier.height(12.dp))
                        FieldInput(
                            label = "做了什么事",
                            value = d.workDone,
                            placeholder = "具体动作、对象、结果，如「补充 30 份宣传折页，确认下周三义诊时间与场地」",
                            onValueChange = { v -> vm.updateDraft { it.copy(workDone = v) } },
                            required = true,
                            maxLength = 500,
                            singleLine = false,
                            rows = 3,
                            hint = "10~500 个字",
                        )
                        Spacer(Modifier.height(12.dp))
                        FieldInput(
                            label = "下一步如何跟进",
                            value = d.nextAction,
                            placeholder = "如「周五回访确认义诊排班」",
                            onValueChange = { v -> vm.updateDraft { it.copy(nextAction = v) } },
                            required = true,
                            maxLength = 200,
                            singleLine = false,
                            rows = 2,
                            hint = "2~200 个字",
                        )
                    }
                }
                // 工作日期：可一键同步手机当前时间
                item {
                    SectionCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("工作日期", style = MaterialTheme.typography.titleMedium)
                                Spacer(Modifier.height(3.dp))
                                // The stored workTime text is shown as it is.
                                Text(d.workTime, color = FieldColors.inkSoft, style = MaterialTheme.typography.bodyMedium)
                            }
                            // A tap overwrites workTime in the draft with Repo.nowText().
                            Text(
                                "同步当前时间",
                                modifier = Modifier
                                    .clip(RoundedCornerShape(9.dp))
                                    .background(FieldColors.softBlue)
                                    .clickable { vm.updateDraft { it.copy(workTime = Repo.nowText()) } }
                                    .padding(horizontal = 10.dp, vertical = 6.dp),
                                color = FieldColors.brand, fontSize = 13.sp,
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "提交时以手机当前时间为准（精确到秒），服务端接受 7 天内、5 分钟内的记录",
                            color = FieldColors.inkSoft, style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // 正文预览（实时拼接 companyName + contactName + workDone + nextAction）
                item {
                    // The preview is rebuilt on each recomposition of this item, so it follows
                    // every keystroke. The card is left out entirely when buildContent returns an
                    // empty string.
                    val content = buildContent(d)
                    if (content.isNotBlank()) {
                        SectionCard {
                            CardTitle("提交后的记录内容")
                            Spacer(Modifier.height(8.dp))
                            Text(content, color = FieldColors.ink, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
                // The error is copied to a local for the smart cast. It is shown as its own list
                // item just above the buttons.
                val submitError = vm.submitError
                if (submitError != null) {
                    item { Text(submitError, color = FieldColors.warn, style = MaterialTheme.typography.bodySmall) }
                }
                // 提交按钮 + 暂存草稿
                item {
                    // Submitting needs both coordinates, but a blank address does not block it.
                    // Without coordinates the button is disabled and the warning below explains
                    // why.
                    val geoOk = d.longitude != null && d.latitude != null
                    // The screen navigates to MyLogs(false) only through onSuccess, so a failed
                    // submit leaves the user on this screen.
                    BigButton(
                        "提交并同步服务器",
                        enabled = geoOk,
                        loading = vm.submitLoading,
                        onClick = { vm.submit(onSuccess = { vm.go(Screen.MyLogs(false)) }) },
                    )
                    if (!geoOk) {
                        Spacer(Modifier.height(6.dp))
                        Text("未取得定位，暂不能提交；请到开阔处点「重新定位」", color = FieldColors.accent, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(8.dp))
                    GhostButton("暂存为草稿（联网后补传）") {
                        // The draft is read from vm again and saved before vm.back(), so the
                        // stored copy holds the latest edits. Saving does not need coordinates. If
                        // the draft is null, nothing is saved, but the screen still goes back.
                        vm.draft?.let { DraftStore.save(ctx, it) }; vm.back()
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
        // 定位权限引导弹窗
        LocationGuideDialog(locationGuard)
    }
}

/** 公司名称（联系人）+ 做了什么 + 下一步，以「｜」拼接成一句完整记录 */
private fun buildContent(d: Draft): String {
    // Each field is trimmed first, so input that is only spaces counts as empty in every check
    // below.
    val company = d.companyName.trim()
    val contact = d.contactName.trim()
    val done = d.workDone.trim()
    val next = d.nextAction.trim()
    // With neither a company nor a work description there is no preview. A contact or a next step
    // alone produces an empty string.
    if (company.isBlank() && done.isBlank()) return ""
    // The contact goes in full-width brackets after the company when both exist, and either name
    // alone serves as the head. For example, company "A" and contact "B" give "A（B）". The head is
    // blank only when both names are blank.
    val head = if (contact.isBlank()) company else if (company.isBlank()) contact else "$company（$contact）"
    val parts = mutableListOf<String>()
    if (head.isNotBlank()) parts.add(head)
    if (done.isNotBlank()) parts.add(done)
    if (next.isNotBlank()) parts.add("下一步：$next")
    // Blank parts are dropped before joining, so no empty segment or doubled separator appears.
    // For example, company "A", no contact, done "visited", and next "call Friday" give
    // "A｜visited｜下一步：call Friday".
    return parts.joinToString("｜")
}
