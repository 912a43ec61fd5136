/*
 * Holds one field work log entry as an immutable value: who logged it, the visited company and
 * contact, the work notes, a position with its source and accuracy details, and attached photos.
 */
package com.velrevio.field.app.data

/**
 * Every property defaults to null except the three flags (canRevoke and canDelete false,
 * phoneValid true), so partial data still builds; photoCount is stored apart from photos and
 * nothing keeps them equal.
 */
data class FieldLogVO(
    val id: String? = null,
    val clientLogId: String? = null,
    val userId: String? = null,
    val userName: String? = null,
    val deptName: String? = null,
    val workTime: String? = null,
    val workDate: String? = null,
    val companyName: String? = null,
    val contactName: String? = null,
    val companyBusiness: String? = null,
    val contactPhone: String? = null,
    val workDone: String? = null,
    val nextAction: String? = null,
    val content: String? = null,
    val address: String? = null,
    val longitude: Double? = null,
    val latitude: Double? = null,
    val coordinateType: String? = null,
    val locationSource: String? = null,
    val locationAccuracy: Double? = null,
    val locationTime: String? = null,
    val accuracyLevel: String? = null,
    val photoCount: Int? = null,
    val photos: List<String>? = null,
    val createTime: String? = null,
    val canRevoke: Boolean = false,
    val canDelete: Boolean = false,
    val phoneValid: Boolean = true
)
