/*
 * Invoking this callback sends the captured draft's clientLogId to deleteDraft.
 */
package com.velrevio.field.app.ui

import com.velrevio.field.app.data.Draft

internal class DeleteDraft(private val vm: FieldViewModel, private val d: Draft) : () -> Unit {
    override fun invoke() { vm.deleteDraft(d.clientLogId) }
}
