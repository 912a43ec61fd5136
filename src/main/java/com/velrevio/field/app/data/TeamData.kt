package com.velrevio.field.app.data

/** 团队信息 */
data class TeamData(
    val id: String? = null,
    val teamName: String? = null,
    val remark: String? = null,
    val status: Int? = null,
    val memberCount: Int? = null,
    val myRole: String? = null
)
