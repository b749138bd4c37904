package com.example.sharepost

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import kotlin.math.max

/** Downscales an image from a content URI to a cached JPEG (longest side at most maxSide, EXIF-aware). */
fun shrinkImage(context: Context, uri: Uri, maxSide: Int = 1600, quality: Int = 85): File? {
    val resolver = context.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // This first pass reads only the dimensions and allocates no pixels.
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    // Returns null when the URI cannot be opened or is not a decodable image.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    // Picks the largest power of two that keeps the longest side at or above maxSide. For example,
    // with 4000 px and maxSide 1600: 4000/2=2000 passes and 4000/4=1000 stops, so sample is 2.
    while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
    val decoded = resolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: return null
    val orientation = runCatching {
        resolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }
    }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL
    val matrix = Matrix()
    when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
    }
    // Images are only ever shrunk. Continuing the example, 1600/2000 gives a scale of 0.8.
    // Rotation does not change the longest side.
    val scale = maxSide.toFloat() / max(decoded.width, decoded.height)
    if (scale < 1f) matrix.postScale(scale, scale)
    val out = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
    // The name is fixed, so each call overwrites the previous output.
    val file = File(context.cacheDir, "share.jpg")
    file.outputStream().use { out.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    return file
}

/** Copies the video behind a content URI to an MP4 in the cache dir; each call overwrites the last. */
fun videoToFile(context: Context, uri: Uri): File {
    val file = File(context.cacheDir, "share.mp4")
    context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
    return file
}

/** The video's frame at 0 s as a JPEG in the cache dir, for its poster; null when there is none. */
fun videoPoster(context: Context, video: File): File? {
    val retriever = MediaMetadataRetriever()
    val frame = runCatching { retriever.setDataSource(video.path); retriever.getFrameAtTime(0) }.getOrNull()
    retriever.release()
    if (frame == null) return null
    val file = File(context.cacheDir, "poster.jpg")
    file.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 85, it) }
    return file
}
