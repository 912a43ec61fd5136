package com.velrevio.field.app.location

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 一次定位的结果；失败时 source 为 "FAILED"，error 为提示文案。 */
data class LocResult(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val address: String? = null,
    val accuracy: Double? = null,
    val source: String? = null,
    val locatedAt: Long? = null,
    val errorCode: Int = 0,
    val error: String? = null,
) {
    val hasCoordinate: Boolean get() = latitude != null && longitude != null

    /** 定位时间文本，写入 Draft.locationTime */
    val timeText: String?
        get() = locatedAt?.let { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(it)) }
}
