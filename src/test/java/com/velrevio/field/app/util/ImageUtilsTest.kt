/*
 * Checks that ImageUtils.compress scales a 4000 by 3000 JPEG so its long edge is 1600 pixels and
 * its 4:3 aspect is kept, giving a height of 1200.
 */
package com.velrevio.field.app.util

import android.app.Application
import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageUtilsTest {
    @Test fun aLargePhotoComesOutWithLongEdge1600AndTheSameAspect() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val src = File(app.cacheDir, "big.jpg")
        // ImageIO writes a real JPEG file, which BitmapFactory can then read.
        ImageIO.write(BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "jpg", src)
        val out = ImageUtils.compress(src, ImageUtils.newPhotoFile(app))
        // inJustDecodeBounds fills outWidth and outHeight without decoding the pixels. The scale
        // is 1600/4000, so 4000 becomes 1600 and 3000 becomes 1200.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(out.path, bounds)
        assertEquals(1600, bounds.outWidth)
        assertEquals(1200, bounds.outHeight)
    }
}
