package com.velrevio.field.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.velrevio.field.app.ui.theme.FieldColors
import com.velrevio.field.app.util.ImageUtils
import java.io.File

/** 拍照：进入即打开系统相机，照片写入 files/photos，成功后加入草稿并返回填写页。 */
@Composable
fun CameraScreen(vm: FieldViewModel) {
    val ctx = LocalContext.current
    // The target path survives recomposition and activity recreation while the camera app is in
    // front, so the result still finds its file and the camera is not opened twice.
    var path by rememberSaveable { mutableStateOf<String?>(null) }
    // 取消或失败：删掉相机没写入的空文件再返回
    val cancel = {
        path?.let { File(it).delete() }
        vm.back()
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = path?.let(::File)
        // attachPhoto compresses the raw file into a new one and deletes the raw file itself.
        if (ok && file != null) {
            vm.attachPhoto(file); vm.back()
        } else cancel()
    }
    LaunchedEffect(Unit) {
        if (path != null) return@LaunchedEffect
        val file = ImageUtils.newPhotoFile(ctx)
        path = file.absolutePath
        // The authority matches the FileProvider declared in the manifest; files/photos is the
        // directory res/xml/file_paths.xml shares.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        // With no camera app the launch throws; that is handled like a cancel.
        runCatching { launcher.launch(uri) }.onFailure { cancel() }
    }

    // 等待相机返回
    Column(Modifier.fillMaxSize().background(FieldColors.bg)) {
        FieldTopBar("拍照", "拍摄现场照片", onBack = cancel)
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Icon(Icons.Rounded.PhotoCamera, null, Modifier.size(48.dp), tint = FieldColors.brand)
            Spacer(Modifier.height(12.dp))
            CircularProgressIndicator(Modifier.size(24.dp), color = FieldColors.brand, strokeWidth = 2.dp)
            Spacer(Modifier.height(12.dp))
            Text("正在打开系统相机…", color = FieldColors.ink, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(24.dp))
            GhostButton("取消", onClick = cancel)
        }
    }
}
