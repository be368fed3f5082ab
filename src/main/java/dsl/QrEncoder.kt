/*
 * Turns text into a grid of QR modules. The UTF-8 bytes are repacked as an ISO-8859-1 string so
 * that zxing writes them out unchanged. zxing's ByteMatrix is then copied row by row into a
 * BoolMatrix.
 */
package dsl

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

/**
 * Builds the QR symbol for a text at error-correction level M: the text's UTF-8 bytes in byte
 * mode, with no ECI header, so the 2331 bytes QrImages allows fit version 40. Readers take such
 * bytes as UTF-8. The encoding itself is zxing's.
 */
object QrEncoder {
    fun encode(text: String): BoolMatrix {
        // zxing writes each char of an ISO-8859-1 string as one byte and adds no ECI without a
        // character-set hint.
        val bytes = String(text.toByteArray(Charsets.UTF_8), Charsets.ISO_8859_1)
        // zxing picks the smallest version that holds the data, and throws when the bytes exceed
        // version 40 at level M.
        val matrix = Encoder.encode(bytes, ErrorCorrectionLevel.M).matrix
        // zxing's ByteMatrix is indexed (x, y) and holds 1 for a dark module.
        return BoolMatrix(matrix.width, Array(matrix.height) { y -> BooleanArray(matrix.width) { x -> matrix.get(x, y).toInt() == 1 } })
    }
}
