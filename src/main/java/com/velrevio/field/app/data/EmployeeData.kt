/*
 * Holds one employee's profile, as returned by the me call; every field defaults to null except
 * manager, which defaults to false.
 */
package com.velrevio.field.app.data

data class EmployeeData(
    val id: String? = null,
    val employeeNo: String? = null,
    val username: String? = null,
    val name: String? = null,
    val phone: String? = null,
    val avatar: String? = null,
    val deptId: String? = null,
    val deptName: String? = null,
    val status: Int? = null,
    val manager: Boolean = false,
    val teams: List<TeamData>? = null,
    val createTime: String? = null
)
