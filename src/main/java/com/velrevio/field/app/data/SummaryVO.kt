package com.velrevio.field.app.data

/**
 * 团队每日汇总 VO
 * 注意：所有数值统计字段均以 String 传输，需用 toIntOrNull 转换。
 */
data class SummaryVO(
    val date: String? = null,            // 汇总日期
    val logCount: String? = null,        // 日志总数
    val submitUserCount: String? = null,  // 提交日志人数
    val memberCount: String? = null,     // 团队成员数
    val placeCount: String? = null,      // 活动场所数
    val notSubmitUsers: List<MemberVO>? = null,
    val topUsers: List<MemberVO>? = null
) {
    /** 日志总数（安全取整，默认 0） */
    val logCountInt: Int get() = logCount?.toIntOrNull() ?: 0

    /** 提交人数（安全取整，默认 0） */
    val submitUserCountInt: Int get() = submitUserCount?.toIntOrNull() ?: 0

    /** 团队成员数（安全取整，缺失或无法解析时返回 null） */
    val memberCountInt: Int? get() = memberCount?.toIntOrNull()

    /** 场所数（安全取整，默认 0） */
    val placeCountInt: Int get() = placeCount?.toIntOrNull() ?: 0
}
