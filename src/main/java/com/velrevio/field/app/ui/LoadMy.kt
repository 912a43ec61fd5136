/*
 * Fetches one page of the user's logs, scoped "all" or "today", then replaces or appends to
 * myState; on any exception the items stay and only loading and error change.
 */
package com.velrevio.field.app.ui

import com.velrevio.field.app.data.Repo

internal suspend fun doLoadMy(
    all: Boolean,
    keyword: String?,
    page: Int,
    append: Boolean,
    model: FieldViewModel,
) {
    try {
        val data = Repo.myLogs(
            if (all) "all" else "today",
            null,
            keyword?.takeIf { it.isNotBlank() },
            page,
        )
        // hasMore needs merged below total and a non-empty page, so an empty page stops paging
        // even if total is larger.
        val merged = if (append) model.myState.items + data.records.orEmpty() else data.records ?: emptyList()
        model.myState = ListUiState(
            loading = false,
            items = merged,
            page = page,
            total = data.totalInt,
            hasMore = merged.size < data.totalInt && (data.records?.size ?: 0) > 0,
            error = null,
        )
    } catch (e: Exception) {
        model.myState = model.myState.copy(loading = false, error = e.message ?: "加载失败")
    }
}
