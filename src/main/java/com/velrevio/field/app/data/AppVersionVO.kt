package com.velrevio.field.app.data

/** APP 更新信息 */
data class AppVersionVO(
    val versionCode: Int? = null,       // 最新版本码
    val versionName: String? = null,    // 版本名如 1.0.0
    val downloadUrl: String? = null,    // APK 下载地址
    val forceUpdate: Int? = null,       // 是否强制更新
    val remark: String? = null,         // 更新内容
    val enabled: Int? = null,
    val fileSize: Long? = null,
    val md5: String? = null
)
