package com.velrevio.field.app.data

/** 上传结果 */
data class UploadData(
    val url: String? = null,
    val name: String? = null,
    val size: String? = null,
    val width: Int? = null,
    val height: Int? = null
)
