/*
 * Renders QR codes with QrImages, decodes each PNG back with zxing, and checks that the text
 * survives for the plain image, for its poster file and at the longest accepted length. It also
 * checks that one byte more is refused with an IllegalArgumentException.
 */
package host

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import dsl.QrImages
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.imageio.ImageIO

class HostRulesTest {
    /**
     * JUnit gives each test a fresh directory, which renderQr writes its PNG files into.
     */
    @TempDir
    lateinit var dir: File

    companion object {
        /** The text of the QR code in a PNG, read back by zxing. */
        fun scan(file: File): String {
            val image = ImageIO.read(file)
            // The scan width equals the image width, so the array holds the packed ARGB pixels row
            // after row, as RGBLuminanceSource expects.
            val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
            return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels)))).text
        }
    }

    @Test
    fun `the QR image and its poster scan back to the text, up to the 2331-byte limit`() {
        val text = "https://example.com/ünïcode?q=1"
        val qr = QrImages.renderQr(text, 40, dir)
        assertEquals(text, scan(qr))
        assertEquals(text, scan(QrImages.posterFile(qr)))
        val longest = "x".repeat(2331)
        assertEquals(longest, scan(QrImages.renderQr(longest, 100, dir)))
        // "é" takes two bytes in UTF-8, so 1166 of them make 2332 bytes, one past the accepted
        // 2331.
        val tooLong = assertThrows<IllegalArgumentException> { QrImages.renderQr("é".repeat(1166), 100, dir) }
        assertTrue(tooLong.message!!.contains("2332 bytes"), tooLong.message)
    }
}
