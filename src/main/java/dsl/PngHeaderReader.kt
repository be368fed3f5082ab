/*
 * Reads the image width and height from the fixed header fields of PNG bytes, returning null when
 * the bytes are too short or the signature does not match.
 */
package dsl

object PngHeaderReader {
    private val signature = byteArrayOf(
        0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
    )

    fun readWidth(bytes: ByteArray): Int? = readUInt32Be(bytes, 16)

    fun readHeight(bytes: ByteArray): Int? = readUInt32Be(bytes, 20)

    private fun readUInt32Be(bytes: ByteArray, offset: Int): Int? {
        if (bytes.size < 24) return null // 8 signature + 4 length + 4 type + 4 width + 4 height
        if (!bytes.copyOfRange(0, 8).contentEquals(signature)) return null
        var value = 0
        for (index in offset until offset + 4) {
            // Assembles the four bytes big-endian; masking with 0xFF keeps each signed byte in
            // 0..255, e.g. bytes 00 00 01 40 give 320.
            value = (value shl 8) or (bytes[index].toInt() and 0xFF)
        }
        return value
    }
}
