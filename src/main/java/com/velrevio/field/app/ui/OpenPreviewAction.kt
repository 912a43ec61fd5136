package com.velrevio.field.app.ui

/** Opens the photo preview for [path]; the thumbnail's tap action. */
internal class OpenPreviewAction(
    private val vm: FieldViewModel,
    private val path: String,
) : () -> Unit {
    override fun invoke() {
        // Navigation is left to the view model; this only carries the path.
        vm.go(Screen.Preview(path))
    }
}
