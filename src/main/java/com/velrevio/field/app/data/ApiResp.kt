package com.velrevio.field.app.data

/** 通用响应包装：{ code, msg, data, success } */
data class ApiResp<T>(
    val code: Int = 0,
    val msg: String? = null,
    val data: T? = null,
    val success: Boolean = false
) {
    /**
     * Only code 200 counts as success; the success flag is ignored.
     */
    val isOk: Boolean get() = code == 200

}
