/*
 * Shows one photo full screen on black, with a back pill drawn over it. The path comes from the
 * Preview destination: http and https addresses go to Coil's AsyncImage as strings, and anything
 * else goes as a File. Tapping the pill calls vm.back().
 */
package com.velrevio.field.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.io.File

/** 照片全屏预览：黑底、等比完整显示，左上角返回。 */
@Composable
fun PreviewScreen(vm: FieldViewModel, path: String) {
    // Uploaded photos arrive as http(s) URLs; anything else is a local file path.
    val remote = path.startsWith("http://", ignoreCase = true) || path.startsWith("https://", ignoreCase = true)
    // Children of the Box are stacked in order, so the pill, composed after the image, sits on top
    // of it.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // ContentScale.Fit scales the whole photo to fit inside the screen without cropping,
        // leaving black bars where the aspect ratios differ.
        AsyncImage(
            model = if (remote) path else File(path),
            contentDescription = "照片预览",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
        // 返回：半透明圆角胶囊，盖在图片之上
        Row(
            Modifier
                .align(Alignment.TopStart)
                .padding(12.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0x66000000))
                .clickable { vm.back() }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, null, tint = Color.White)
            Spacer(Modifier.width(4.dp))
            Text("返回", color = Color.White, fontSize = 15.sp)
        }
    }
}
