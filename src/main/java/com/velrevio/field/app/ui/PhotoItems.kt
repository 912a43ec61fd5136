/*
 * Adds one square cell per photo path to a lazy grid and loads each image straight from the file
 * at that path. Taps on the image go through OpenPreviewAction to vm.go with a preview screen, and
 * taps on the corner button go through RemovePhotoAction to vm.removePhoto.
 */
package com.velrevio.field.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import java.io.File

/**
 * Cells of the captured-photo grid: a square thumbnail that opens the preview when tapped,
 * and a round close button in the top-right corner that removes the photo.
 */
internal fun LazyGridScope.photoItems(vm: FieldViewModel, photos: List<String>) {
    // No key is passed, so cells are tracked by position, and removing a photo shifts the later
    // paths into earlier cells.
    itemsIndexed(photos) { _, path ->
        Box(modifier = Modifier.aspectRatio(1f)) {
            // remember(vm, path) keeps the same click action across recompositions until the
            // cell's vm or path changes.
            AsyncImage(
                model = File(path),
                contentDescription = "照片",
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = remember(vm, path) { OpenPreviewAction(vm, path) }),
                contentScale = ContentScale.Crop,
            )
            // Declared after the image, so it draws on top and gets taps in its area first.
            // RoundedCornerShape(50) is in percent, which makes the 22dp square a circle.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(22.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color(0x99000000))
                    .clickable(onClick = remember(vm, path) { RemovePhotoAction(vm, path) }),
            ) {
                Icon(Icons.Rounded.Close, "删除照片", Modifier.size(14.dp), tint = Color.White)
            }
        }
    }
}
