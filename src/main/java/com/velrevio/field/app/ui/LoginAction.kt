/*
 * Performs one login attempt: logs in with the trimmed username, stores the returned session,
 * calls onSuccess, then resets navigation to a start screen; any exception ends up in
 * model.loginError instead.
 */
package com.velrevio.field.app.ui

import com.velrevio.field.app.data.ApiException
import com.velrevio.field.app.data.Repo
import com.velrevio.field.app.data.SessionStore

internal class LoginAction(
    private val username: String,
    private val password: String,
    private val onSuccess: () -> Unit,
    private val model: FieldViewModel
) {
    suspend fun run() {
        try {
            val data = Repo.login(username.trim(), password) ?: throw ApiException(500, "登录失败")
            SessionStore.save(data)
            onSuccess()
            // Managers start on TeamLogs, everyone else on MyLogs.
            val start = if (SessionStore.isManager()) Screen.TeamLogs(false) else Screen.MyLogs(false)
            model.resetTo(start)
        } catch (e: ApiException) {
            model.loginError = e.message
        } catch (e: Exception) {
            model.loginError = e.message ?: "登录失败"
        } finally {
            // Runs after both success and failure, so the loading flag is always cleared.
            model.loginLoading = false
        }
    }
}
