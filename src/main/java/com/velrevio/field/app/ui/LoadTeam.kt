/*
 * Fetches one page of team logs, dated today unless all is set and optionally filtered by userId,
 * then replaces or appends to teamState; an exception keeps items and only sets error.
 */
package com.velrevio.field.app.ui

import com.velrevio.field.app.data.Repo

internal suspend fun doLoadTeam(
    all: Boolean,
    keyword: String?,
    userId: String?,
    page: Int,
    append: Boolean,
    model: FieldViewModel,
) {
    try {
        val data = Repo.teamLogs(
            if (all) null else Repo.today(),
            keyword?.takeIf { it.isNotBlank() },
            userId,
            page,
        )
        // With append, 20 held plus 20 returned gives 40, and hasMore stays true only if 40 is
        // below total.
        val merged = if (append) model.teamState.items + data.records.orEmpty() else data.records ?: emptyList()
        model.teamState = ListUiState(
            loading = false,
            items = merged,
            page = page,
            total = data.totalInt,
            hasMore = merged.size < data.totalInt && (data.records?.size ?: 0) > 0,
            error = null,
        )
    } catch (e: Exception) {
        model.teamState = model.teamState.copy(loading = false, error = e.message ?: "加载失败")
    }
}
