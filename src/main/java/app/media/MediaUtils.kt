package app.media

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import convert.ConvertOptions
import convert.Mp4Clip
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream

/** Length (ms) and displayed size of a video; zeros when it can't be read. */
data class VideoInfo(val duration: Long, val width: Int, val height: Int)

object MediaUtils {
    /** Size, bit rate and frame rate the editors ask the converter for. */
    val convertOptions = ConvertOptions(width = 720, height = 1280, bitrate = 4_000_000, frameRate = 30)

    fun readVideoInfo(context: Context, uri: Uri): VideoInfo =
        try {
            context.contentResolver.openFileDescriptor(uri, "r")!!.use { pfd ->
                FileInputStream(pfd.fileDescriptor).use { stream ->
                    val clip = Mp4Clip(stream.channel)
                    val video = clip.videoFormat()
                    clip.release()
                    if (video == null) VideoInfo(0, 0, 0)
                    else if (video.rotationDegrees % 180 != 0) VideoInfo(clip.durationUs / 1000, video.height, video.width)
                    else VideoInfo(clip.durationUs / 1000, video.width, video.height)
                }
            }
        } catch (e: Exception) {
            VideoInfo(0, 0, 0)
        }

    /** Width (or height) of the video in [file]. */
    fun readFrameSize(file: File, width: Boolean): Int =
        Mp4Clip.open(file) { clip ->
            val video = clip.videoFormat()
            clip.release()
            (if (width) video?.width else video?.height) ?: 0
        }

    /** Width and height of the image at [path] (a content URI). */
    fun readImageSize(app: Application, path: String): Pair<Int, Int> {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        app.contentResolver.openInputStream(Uri.parse(path))?.use { BitmapFactory.decodeStream(it, null, options) }
        return Pair(options.outWidth, options.outHeight)
    }

    /** The image in [fd], turned upright by its EXIF orientation. */
    fun decodeRotated(fd: FileDescriptor): Bitmap {
        val bitmap = BitmapFactory.decodeFileDescriptor(fd) ?: throw IllegalArgumentException("not an image")
        val degrees = try {
            FileInputStream(fd).channel.position(0)
            ExifInterface(fd).rotationDegrees
        } catch (e: Exception) {
            0
        }
        if (degrees == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
