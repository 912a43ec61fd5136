/*
 * Renders the body of one draft card inside a column: a header with company name and photo count,
 * an optional missing-location tag, a time and address line, the work text, and an action row. The
 * hasLoc flag drives every location-dependent branch. Without a location, the card shows an inline
 * address-fix link, which is disabled while model.locating is true, and the form-opening link at
 * the bottom is disabled. The retry button calls model.resume whether or not a location exists.
 */
package com.velrevio.field.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velrevio.field.app.data.Draft
import com.velrevio.field.app.ui.theme.FieldColors

/**
 * 草稿卡片内容：公司与照片数、定位状态、时间与地址、工作内容以及操作按钮。
 */
@Composable
internal fun ColumnScope.DraftCardContent(hasLoc: Boolean, draft: Draft, model: FieldViewModel) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the name all remaining width, so the photo-count tag stays
                // pinned to the row's end.
                Text(
                    text = draft.companyName.ifBlank { "未填写公司" },
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f)
                )
                FieldTag("${draft.localPhotos.size} 张照片", TagTone.Gray)
            }
            // 缺定位：标签 + 地址行内补传按钮。
            if (!hasLoc) {
                Spacer(Modifier.height(6.dp))
                FieldTag("缺定位，可补传地址", TagTone.Orange)
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank address falls back to a label chosen by hasLoc. For example, with hasLoc
                // false and a blank address this shows "workTime · 缺定位", cut to one line with an
                // ellipsis.
                Text(
                    text = "${draft.workTime} · ${draft.address.ifBlank { if (hasLoc) "无地址" else "缺定位" }}",
                    style = MaterialTheme.typography.labelSmall,
                    color = FieldColors.inkSoft,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f)
                )
                if (!hasLoc) {
                    Spacer(Modifier.width(8.dp))
                    // The link text and colour both follow model.locating, and the click is
                    // disabled while it is true, so taps are ignored until locating ends.
                    Text(
                        text = if (model.locating) "定位中…" else "补传地址",
                        fontSize = 12.sp,
                        color = if (model.locating) FieldColors.inkSoft else FieldColors.brand,
                        modifier = Modifier.clickable(enabled = !model.locating) {
                            // FixDraftLocation(model, draft) returns a callable, which is invoked
                            // at once with the trailing ().
                            FixDraftLocation(model, draft)()
                        }
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(
                text = draft.workDone.ifBlank { "未填写内容" },
                style = MaterialTheme.typography.bodySmall,
                color = FieldColors.ink,
                maxLines = 2
            )
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { model.resume(draft) }) {
                    Icon(FieldIcons.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("重试上传")
                }
                // The weighted spacer pushes the right-hand link to the end of the row, away from
                // the retry button.
                Spacer(Modifier.weight(1f))
                // This opens the form only when hasLoc is true; otherwise the text points the user
                // to the inline fix link above.
                Text(
                    text = if (hasLoc) "补传这条" else "缺定位，请点上方「补传地址」",
                    color = if (hasLoc) FieldColors.brand else FieldColors.inkSoft,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable(enabled = hasLoc) { model.openForm(draft) }
                )
            }
}
