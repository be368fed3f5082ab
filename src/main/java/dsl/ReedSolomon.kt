package dsl

/**
 * Reed–Solomon შეცდომების გამასწორებელი კოდი QR-ისთვის — მხოლოდ კოდირება,
 * გალუას ველი GF(256) (პოლინომი 0x11D).
 */
object ReedSolomon {

    /** გენერატორის პოლინომის კოეფიციენტები, უმაღლესი ხარისხიდან; წამყვანი 1 არ ინახება. */
    fun generatorPolynomial(degree: Int): IntArray {
        require(degree in 1..255) { "error correction degree out of range: $degree" }
        val result = IntArray(degree)
        result[degree - 1] = 1 // პოლინომი 1-ით იწყება
        var root = 1 // ფესვები 2-ის ხარისხებია: 1, 2, 4, 8, …
        repeat(degree) {
            for (j in result.indices) {
                // Subtraction in GF(256) is xor. For example, degree 2 yields [3, 2], which is x²
                // + 3x + 2 = (x + 1)(x + 2).
                result[j] = gfMultiply(result[j], root)
                // გამრავლება (x − root)-ზე
                if (j + 1 < result.size) result[j] = result[j] xor result[j + 1]
            }
            root = gfMultiply(root, 2)
        }
        return result
    }

    /** ნაშთი: data(x)·xⁿ mod generator(x), სადაც n = generator.size. */
    fun computeRemainder(data: IntArray, generator: IntArray): IntArray {
        // This is a shift register of generator.size bytes. Empty data leaves all zeros, and data
        // values must be 0..255.
        val result = IntArray(generator.size)
        for (byte in data) {
            val factor = byte xor result[0]
            System.arraycopy(result, 1, result, 0, result.size - 1)
            result[result.size - 1] = 0
            for (j in result.indices) {
                result[j] = result[j] xor gfMultiply(generator[j], factor)
            }
        }
        return result
    }

    /** ნამრავლი GF(256)-ში, შემცირების პოლინომი 0x11D. */
    fun gfMultiply(x: Int, y: Int): Int {
        var z = 0
        for (i in 7 downTo 0) {
            // This doubles z and reduces by 0x11D when bit 8 appears. z stays below 256 only while
            // x does. For example, gfMultiply(2, 128) = 0x100 xor 0x11D = 29.
            z = (z shl 1) xor ((z ushr 7) * 0x11D)
            z = z xor (((y ushr i) and 1) * x)
        }
        return z and 0xFF
    }
}
