/*
 * Checks that ProfileImages.squareJpeg crops a picture to its centre square, turns it by EXIF
 * orientation and returns a 256x256 JPEG. The test image is half red, half blue, so the colour at
 * fixed points shows both the crop and the turn. An unreadable URI must give null.
 */
package com.renvero.remotecontrol.controller

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfileImagesTest {
    private val context = RuntimeEnvironment.getApplication()

    /** 600x300, red on the left half and blue on the right; the centre square keeps both. */
    private fun image(name: String, format: Bitmap.CompressFormat): File {
        val bmp = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)
        for (x in 0 until 600) for (y in 0 until 300) bmp.setPixel(x, y, if (x < 300) Color.RED else Color.BLUE)
        return File(context.cacheDir, name).apply { outputStream().use { bmp.compress(format, 95, it) } }
    }

    private fun square(file: File): Bitmap {
        val jpeg = ProfileImages.INSTANCE.squareJpeg(context, Uri.fromFile(file))!!
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertTrue(jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte())
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).also {
            assertEquals(256 to 256, it.width to it.height)
        }
    }

    /**
     * The thresholds are loose because JPEG is lossy.
     */
    private fun redAt(b: Bitmap, x: Int, y: Int) = b.getPixel(x, y).let { Color.red(it) > 200 && Color.blue(it) < 60 }

    @Test
    fun squaresAndRotates() {
        val plain = square(image("plain.png", Bitmap.CompressFormat.PNG))
        assertTrue(redAt(plain, 20, 128) && !redAt(plain, 236, 128))

        val jpeg = image("turned.jpg", Bitmap.CompressFormat.JPEG)
        ExifInterface(jpeg.path).apply {
            // The EXIF tag is written into the file, so squareJpeg has to read it to turn the
            // picture.
            setAttribute(ExifInterface.TAG_ORIENTATION, "6")
            saveAttributes()
        }
        // Orientation 6 turns it a quarter clockwise: the red half moves to the top.
        val turned = square(jpeg)
        assertTrue(redAt(turned, 128, 20) && !redAt(turned, 128, 236))

        // A missing file gives null rather than an exception.
        assertNull(ProfileImages.INSTANCE.squareJpeg(context, Uri.fromFile(File(context.cacheDir, "missing.jpg"))))
    }
}
