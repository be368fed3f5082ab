/*
 * Renders a BoolMatrix as black square modules on a white RGB image with a four-module white
 * margin. Both render functions choose an integer pixels-per-module scale, start from an all-white
 * image and pass an origin and scale to drawModules. The margin is not drawn; it is simply white
 * left unpainted. writePng encodes the result.
 */
package dsl

import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.ImageIO

/**
 * ხატავს [BoolMatrix]-ს წერტილოვან გამოსახულებად (BufferedImage),
 * ოთხმოდულიანი თეთრი არშიით.
 */
object QrImageRenderer {

    // QR-ისთვის გამოყოფილი არის ზომა პიქსელებში (100%-ზე)
    private const val PRINT_SUBSCALED_SIZE = 900
    /**
     * Sheet size used by renderToSize; the code is placed within the sheet's left 900 pixels.
     */
    private const val AREA_WIDTH = 1600
    private const val AREA_HEIGHT = 1200

    // თეთრი არშია მოდულებში, თითო მხარეს
    private const val UNIT_OFFSET = 4
    private const val UNIT_SCALE = 100

    // მოდულის მინიმალური ზომა პიქსელებში
    private const val MIN_SCALE = 2

    // renderToFit-ის სამიზნე ზომა პიქსელებში
    private const val FIT_REF = 1000

    /** ხატავს QR-ს 1600×1200 ფურცელზე, [percent]%-იანი ზომით. */
    fun renderToSize(matrix: BoolMatrix, percent: Int): BufferedImage {
        require(percent in 1..100) {
            "a QR code's size is 1% to 100% (got $percent%)"
        }
        val entireDimension = matrix.size + 2 * 4
        // Integer division left to right: for 21 modules (29 with margin) at 100%, 900*100/100/29
        // = 31; at 50%, 450/29 = 15; at 5%, 45/29 = 1, which fails the MIN_SCALE check below.
        val scale = PRINT_SUBSCALED_SIZE * percent / UNIT_SCALE / entireDimension
        require(scale >= MIN_SCALE) {
            "a QR code of ${matrix.size}×${matrix.size} modules is too fine at $percent%: " +
                "use a larger size or a shorter text"
        }
        val codeSize = entireDimension * scale
        val image = createBlankImage(AREA_WIDTH, AREA_HEIGHT)
        // Centres the code in the 900-px area and vertically on the sheet: at 50%, codeSize 435
        // gives left (900-435)/2 = 232 and top (1200-435)/2 = 382.
        drawModules(image, matrix, (PRINT_SUBSCALED_SIZE - codeSize) / 2, (AREA_HEIGHT - codeSize) / 2, scale)
        return image
    }

    /**
     * ხატავს QR-ს დაახლოებით 1000 px-იან კვადრატში.
     */
    fun renderToFit(matrix: BoolMatrix): BufferedImage {
        val entireDimension = matrix.size + 2 * 4
        // For 29 total modules, 1000/29 = 34 gives a 986-px side; above 500 total modules the
        // floor of 2 makes the side exceed 1000.
        val scale = maxOf(MIN_SCALE, FIT_REF / entireDimension)
        val side = entireDimension * scale
        val image = createBlankImage(side, side)
        drawModules(image, matrix, 0, 0, scale)
        return image
    }

    /**
     * TYPE_INT_RGB pixels start black, so every pixel is set white first.
     */
    private fun createBlankImage(width: Int, height: Int): BufferedImage {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until height) {
            for (x in 0 until width) {
                image.setRGB(x, y, 0xFFFFFF)
            }
        }
        return image
    }

    private fun drawModules(
        image: BufferedImage,
        matrix: BoolMatrix,
        left: Int,
        top: Int,
        scale: Int,
    ) {
        // თეთრი არშია QR-ის გარშემო
        val padPx = UNIT_OFFSET * scale
        // The margin is skipped rather than painted, so it depends on the image already being
        // white.
        val codeX = left + padPx
        val codeY = top + padPx
        for (y in 0 until matrix.size) {
            for (x in 0 until matrix.size) {
                if (matrix.isSet(x, y)) {
                    drawBlackModule(image, codeX + x * scale, codeY + y * scale, scale)
                }
            }
        }
    }

    private fun drawBlackModule(image: BufferedImage, x: Int, y: Int, scale: Int) {
        for (dy in 0 until scale) {
            for (dx in 0 until scale) {
                image.setRGB(x + dx, y + dy, 0x000000)
            }
        }
    }

    /** ჩაწერს გამოსახულებას PNG ფორმატში. */
    fun writePng(image: BufferedImage, stream: OutputStream) {
        // ImageIO.write returns false when no PNG writer is found, which check turns into an
        // IllegalStateException.
        check(ImageIO.write(image, "png", stream)) { "no PNG writer" }
    }
}
