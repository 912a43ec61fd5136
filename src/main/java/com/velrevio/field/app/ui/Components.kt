package com.velrevio.field.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrevio.field.app.ui.theme.FieldColors
import kotlin.math.roundToInt

/** 白底圆角卡片 */
@Composable
fun SectionCard(modifier: Modifier = Modifier, radius: Int = 14, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(radius.dp)
    Column(
        modifier.fillMaxWidth().clip(shape).background(Color.White).border(1.dp, FieldColors.line, shape).padding(16.dp),
        content = content,
    )
}

/** 标签在上、输入框在下；maxLength 截断输入并显示字数，required 加红星，hint 写在下方 */
@Composable
fun FieldInput(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    singleLine: Boolean = true,
    isPassword: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    maxLength: Int? = null,
    readOnly: Boolean = false,
    required: Boolean = false,
    hint: String? = null,
    rows: Int = 1,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = FieldColors.ink, style = MaterialTheme.typography.labelLarge)
            if (required) Text(" *", color = FieldColors.warn, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.weight(1f))
            if (maxLength != null && !readOnly) {
                Text("${value.length}/$maxLength", color = FieldColors.inkSoft, style = MaterialTheme.typography.labelSmall)
            }
        }
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = value,
            onValueChange = { v -> onValueChange(if (maxLength != null) v.take(maxLength) else v) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(placeholder, color = FieldColors.inkSoft) },
            singleLine = singleLine,
            minLines = if (singleLine) 1 else rows,
            readOnly = readOnly,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = keyboardOptions,
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = FieldColors.brand,
                unfocusedBorderColor = FieldColors.line,
                focusedTextColor = FieldColors.ink,
                unfocusedTextColor = FieldColors.ink,
            ),
        )
        if (hint != null) {
            Spacer(Modifier.height(4.dp))
            Text(hint, color = FieldColors.inkSoft, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** 整宽大按钮：primary 为品牌蓝实底，否则浅蓝底；loading 时转圈且不可点 */
@Composable
fun BigButton(text: String, primary: Boolean = true, enabled: Boolean = true, loading: Boolean = false, onClick: () -> Unit) {
    val fg = if (primary) Color.White else FieldColors.brand
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (primary) FieldColors.brand else FieldColors.softBlue,
            contentColor = fg,
            disabledContainerColor = FieldColors.line,
            disabledContentColor = FieldColors.inkSoft,
        ),
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), color = FieldColors.inkSoft, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 整宽描边按钮 */
@Composable
fun GhostButton(text: String, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(46.dp),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, FieldColors.brand),
    ) { Text(text, color = FieldColors.brand, fontSize = 15.sp) }
}

/** 品牌蓝顶栏：可选返回键、副标题与右侧操作 */
@Composable
fun FieldTopBar(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth().background(FieldColors.brand).padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            Box(Modifier.size(40.dp).clip(RoundedCornerShape(20.dp)).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回", tint = Color.White)
            }
        } else {
            Spacer(Modifier.width(8.dp))
        }
        Column(Modifier.weight(1f).padding(start = 4.dp)) {
            Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
        }
        actions()
    }
}

/** 卡片标题行：左标题，右侧灰色说明 */
@Composable
fun CardTitle(title: String, trailing: String? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = FieldColors.ink, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        if (trailing != null) Text(trailing, color = FieldColors.inkSoft, style = MaterialTheme.typography.labelSmall)
    }
}

enum class TagTone(val fg: Color, val bg: Color) {
    Gray(Color(0xFF5B6270), Color(0xFFEFF1F5)),
    Orange(Color(0xFFB45309), Color(0xFFFFF1DE)),
}

/** 小圆角标签 */
@Composable
fun FieldTag(text: String, tone: TagTone = TagTone.Gray) {
    Text(
        text,
        color = tone.fg,
        fontSize = 11.sp,
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(tone.bg).padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

object FieldIcons {
    val Refresh = Icons.Rounded.Refresh
}

/** 定位来源文案 */
fun sourceLabel(source: String?): String = when (source) {
    "GPS" -> "GPS"
    "NETWORK" -> "网络定位"
    "LAST_KNOWN" -> "上次位置"
    "FAILED" -> "定位失败"
    null, "" -> "来源未知"
    else -> source
}

/** 精度文案，带前导分隔符；无精度时为空 */
fun accuracyLabel(accuracy: Double?): String = accuracy?.let { " · 精度约 ${it.roundToInt()} 米" } ?: ""

/**
 * 经纬度 + 来源 + 精度，填写页与详情页共用；两个坐标都有才显示，否则为 null。
 * Longitude is printed first with six decimals: 116.4 and 39.9 show as "116.400000, 39.900000".
 */
fun coordLabel(longitude: Double?, latitude: Double?, source: String?, accuracy: Double?): String? =
    if (longitude == null || latitude == null) null
    else String.format("%.6f, %.6f", longitude, latitude) + " · ${sourceLabel(source)}" + accuracyLabel(accuracy)
