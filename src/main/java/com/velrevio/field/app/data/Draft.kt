package com.velrevio.field.app.data

/**
 * Work-log draft, persisted in SharedPreferences.
 */
data class Draft(
    val clientLogId: String,
    val workTime: String,

    val companyName: String = "",
    val contactName: String = "",
    val companyBusiness: String = "",
    val contactPhone: String = "",
    val workDone: String = "",
    val nextAction: String = "",

    val address: String = "",

    val longitude: Double? = null,
    val latitude: Double? = null,
    val locationSource: String? = null,
    val locationAccuracy: Double? = null,
    val locationTime: String? = null,

    val localPhotos: List<String> = emptyList(),
    val uploadedUrls: List<String> = emptyList(),

    val createdAt: String = ""
)
