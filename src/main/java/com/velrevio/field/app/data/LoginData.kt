/*
 * Result of a login, which SessionStore.save copies into preferences.
 */
package com.velrevio.field.app.data

data class LoginData(
    val token: String? = null,
    val expiresIn: String? = null,
    val manager: Boolean = false,
    val employee: EmployeeData? = null,
)
