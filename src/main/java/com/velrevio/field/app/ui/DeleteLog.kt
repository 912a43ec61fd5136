/*
 * Wraps the repository delete in runCatching, so a thrown error only sets submitError, and onDone
 * runs only after local state is updated.
 */
package com.velrevio.field.app.ui

import com.velrevio.field.app.data.Repo

/**
 * 删除日志，成功后清空详情，并从我的/团队列表中移除该条、总数减一。
 */
internal suspend fun performDeleteLog(
    id: String,
    model: FieldViewModel,
    onDone: () -> Unit,
) {
    runCatching { Repo.delete(id) }
        .onSuccess {
            model.detail = null
            // Total drops by one even if the id was not in this list, and coerceAtLeast keeps a
            // total of 0 at 0.
            model.myState = model.myState.copy(
                items = model.myState.items.filter { it.id != id },
                total = (model.myState.total - 1).coerceAtLeast(0),
            )
            model.teamState = model.teamState.copy(
                items = model.teamState.items.filter { it.id != id },
                total = (model.teamState.total - 1).coerceAtLeast(0),
            )
            onDone()
        }
        .onFailure { e -> model.submitError = e.message ?: "删除失败" }
}
