/*
 * Creates uniquely named JPEG files in app storage and shrinks photos so the long edge is at most
 * 1600 px. compress decodes only the bounds first and picks a power-of-two sample size. It then
 * decodes, scales exactly if the image is still too large, and writes JPEG at quality 85.
 */
package com.velrevio.field.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToInt

/** 照片文件与压缩：JPEG，长边不超过 1600px，保持宽高比。 */
object ImageUtils {
    private const val MAX_EDGE = 1600
    private const val QUALITY = 85

    /** files/photos 下的新文件，该目录由 res/xml/file_paths.xml 经 FileProvider 共享给相机 */
    fun newPhotoFile(ctx: Context, prefix: String = "photo"): File {
        val dir = File(ctx.filesDir, "photos").apply { mkdirs() }
        // The millisecond time plus eight UUID characters keeps names distinct even for two files
        // made in the same millisecond.
        return File(dir, "${prefix}_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}.jpg")
    }

    /** 把 src 压缩写入 dest 并返回 dest；解不出图片时原样复制 */
    fun compress(src: File, dest: File): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src.path, bounds)
        // Power-of-two subsampling first keeps memory low; the exact scale follows.
        var sample = 1
        // For a 4000×3000 photo, 4000/2 = 2000 ≥ 1600 gives sample 2, and 4000/4 = 1000 stops the
        // loop. The 2000×1500 decode is then scaled by 0.8 to 1600×1200.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_EDGE) sample *= 2
        // If decoding fails, the source bytes are copied unchanged, overwriting dest.
        val decoded = BitmapFactory.decodeFile(src.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return src.copyTo(dest, overwrite = true)
        val longEdge = max(decoded.width, decoded.height)
        // Images already within 1600 px are not scaled, but they are still re-encoded as JPEG.
        val bmp = if (longEdge <= MAX_EDGE) decoded else {
            val scale = MAX_EDGE.toFloat() / longEdge
            Bitmap.createScaledBitmap(decoded, (decoded.width * scale).roundToInt(), (decoded.height * scale).roundToInt(), true)
        }
        dest.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        return dest
    }
}
