package com.velrevio.field.app.data

/**
 * 版本检查结果
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val forceUpdate: Boolean,
    val fileSize: Long?,
    val md5: String?,
    val remark: String?
)
