/*
 * Stores the repository summary for the date; on failure, summary keeps its previous value.
 */
package com.velrevio.field.app.ui

import com.velrevio.field.app.data.Repo

internal suspend fun doLoadSummary(date: String?, model: FieldViewModel) {
    runCatching { Repo.summary(date) }
        .onSuccess { model.summary = it }
}
