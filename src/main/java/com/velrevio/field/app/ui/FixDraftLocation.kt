/*
 * Invoking this callback sends the captured draft's clientLogId to fixDraftLocation.
 */
package com.velrevio.field.app.ui

import com.velrevio.field.app.data.Draft

internal class FixDraftLocation(private val vm: FieldViewModel, private val d: Draft) : () -> Unit {
    override fun invoke() { vm.fixDraftLocation(d.clientLogId) }
}
