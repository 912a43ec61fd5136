package com.velrevio.field.app.ui

/** Removes the photo at [path]; the thumbnail's close button. */
internal class RemovePhotoAction(
    private val vm: FieldViewModel,
    private val path: String,
) : () -> Unit {
    override fun invoke() {
        // Removal is left to the view model; this only carries the path.
        vm.removePhoto(path)
    }
}
