/*
 * Keeps the login session and the API base URL in one private SharedPreferences file. init must
 * run first, because every accessor reads the lateinit prefs through p(). save fills the fields
 * from a LoginData, updateProfile refreshes them from a later EmployeeData, and clear drops them
 * again. Writes use apply, so reads see a new value at once while the disk write finishes later.
 */
package com.velrevio.field.app.data

import android.content.Context
import android.content.SharedPreferences

/** 会话/环境配置 */
object SessionStore {
    private const val FILE = "miorafield_session"
    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        // A second call keeps the first instance, and applicationContext keeps the store from
        // holding an Activity.
        if (!::prefs.isInitialized) {
            prefs = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        }
    }

    /**
     * This throws if init has not run yet.
     */
    private fun p() = prefs

    /**
     * Assigning null makes putString remove the key, so later reads return null.
     */
    var token: String?
        get() = p().getString("token", null)
        set(v) = p().edit().putString("token", v).apply()

    var employeeId: String?
        get() = p().getString("employeeId", null)
        set(v) = p().edit().putString("employeeId", v).apply()

    var employeeNo: String?
        get() = p().getString("employeeNo", null)
        set(v) = p().edit().putString("employeeNo", v).apply()

    var username: String?
        get() = p().getString("username", null)
        set(v) = p().edit().putString("username", v).apply()

    var name: String?
        get() = p().getString("name", null)
        set(v) = p().edit().putString("name", v).apply()

    var deptName: String?
        get() = p().getString("deptName", null)
        set(v) = p().edit().putString("deptName", v).apply()

    var phone: String?
        get() = p().getString("phone", null)
        set(v) = p().edit().putString("phone", v).apply()

    var manager: Boolean
        get() = p().getBoolean("manager", false)
        set(v) = p().edit().putBoolean("manager", v).apply()

    var teamNames: String?
        get() = p().getString("teamNames", null)
        set(v) = p().edit().putString("teamNames", v).apply()

    val envBaseUrl: String get() = "https://api.field-app.example/api/"

    /** 环境标签文案 */
    val envLabel: String get() = "生产"

    var baseUrl: String
        get() {
            // A saved URL is used only if it was stored under the current envBaseUrl. If
            // baseUrlEnv differs, envBaseUrl is returned instead.
            val saved = p().getString("baseUrl", null)
            val savedEnv = p().getString("baseUrlEnv", null)
            return if (!saved.isNullOrBlank() && savedEnv == envBaseUrl) saved else envBaseUrl
        }
        set(v) = p().edit().putString("baseUrl", v).putString("baseUrlEnv", envBaseUrl).apply()

    /**
     * A blank token counts as logged out.
     */
    fun isLoggedIn(): Boolean = !token.isNullOrBlank()

    fun isManager(): Boolean = manager

    fun save(data: LoginData) {
        token = data.token
        manager = data.manager
        val e = data.employee
        employeeId = e?.id
        employeeNo = e?.employeeNo
        username = e?.username
        name = e?.name
        deptName = e?.deptName
        phone = e?.phone
        // Null team names are skipped and the rest are joined with 、. If there are no teams, null
        // is stored.
        teamNames = e?.teams?.mapNotNull { it.teamName }?.joinToString("、")
    }

    fun updateProfile(emp: EmployeeData?) {
        // A null input leaves everything unchanged, and unlike save, this keeps the token.
        emp ?: return
        employeeId = emp.id
        employeeNo = emp.employeeNo
        username = emp.username
        name = emp.name
        deptName = emp.deptName
        phone = emp.phone
        manager = emp.manager
        teamNames = emp.teams?.mapNotNull { it.teamName }?.joinToString("、")
    }

    fun clear() {
        // baseUrl and baseUrlEnv are kept, so the chosen server survives logout.
        p().edit()
            .remove("token").remove("employeeId").remove("employeeNo").remove("username")
            .remove("name").remove("deptName").remove("phone")
            .remove("manager").remove("teamNames")
            .apply()
    }
}
