/*
 * Immutable snapshot of a paged log list: loaded items, page counters, loading flag and optional
 * error.
 */
package com.velrevio.field.app.ui

import com.velrevio.field.app.data.FieldLogVO

data class ListUiState(
    val loading: Boolean = false,
    val items: List<FieldLogVO> = emptyList(),
    val page: Int = 0,
    val total: Int = 0,
    val hasMore: Boolean = false,
    val error: String? = null
)
