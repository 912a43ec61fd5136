/*
 * Data class carrying the fields of a new field-work log entry; coordinateType defaults to "GCJ02"
 * and deviceInfo to null when callers omit them.
 */
package com.velrevio.field.app.data

data class CreateLogReq(
    val clientLogId: String,
    val workTime: String,
    val companyName: String,
    val contactName: String,
    val companyBusiness: String,
    val contactPhone: String?,
    val workDone: String,
    val nextAction: String,
    val address: String?,
    val longitude: Double?,
    val latitude: Double?,
    val coordinateType: String? = "GCJ02", // 默认 GCJ-02 坐标系
    val locationSource: String?,
    val locationAccuracy: Double?,
    val locationTime: String?,
    val photoUrls: List<String>,
    val deviceInfo: String? = null
)
