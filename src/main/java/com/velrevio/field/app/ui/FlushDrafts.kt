/*
 * Invoking this callback calls the captured view model's flush, with no arguments.
 */
package com.velrevio.field.app.ui

internal class FlushDrafts(private val vm: FieldViewModel) : () -> Unit { override fun invoke() { vm.flush() } }
