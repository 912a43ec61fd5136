package com.velrevio.field.app.data

/** 登录请求体 */
data class LoginReq(
    val username: String,
    val password: String
)
