package com.velrevio.field.app.data

/** 成员聚合 */
data class MemberVO(
    val userId: String? = null,
    val userName: String? = null,
    val deptName: String? = null,
    val avatar: String? = null,
    val dayCount: Int? = null,
    val count: Int? = null,
    val lastTime: String? = null,
)
