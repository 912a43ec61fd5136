/*
 * Stores the repository members for the date; on failure, members keep their previous value.
 */
package com.velrevio.field.app.ui

import com.velrevio.field.app.data.Repo

internal suspend fun doLoadMembers(date: String?, model: FieldViewModel) {
    runCatching { Repo.members(date) }
        .onSuccess { model.members = it }
}
