/*
 * Calls the companion's private preprocessImages by reflection on a generated 320x128 image. Each
 * test checks the header array it fills and the byte arrays it returns.
 */
package ooo.integrity.integrityBarcodeScanner

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pre-processing in integritybc-jni, called as the fragment's companion calls it. */
@RunWith(RobolectricTestRunner::class)
class NativeLibraryTest {
    private val companion = IntegrityBarcodeScannerFragment.Companion
    private val preprocessImages = companion.javaClass.getDeclaredMethod("preprocessImages", ByteArray::class.java,
        Int::class.java, Int::class.java, IntArray::class.java, Boolean::class.java, Boolean::class.java)
        .apply { isAccessible = true }

    // 320x128 white, with 4 px bars in tiles 3 to 6 of tile rows 0 and 2, and in one lone tile of row 1
    private val image = ByteArray(320 * 128) { i ->
        val x = i % 320
        val y = i / 320
        val barred = (y < 32 || y in 64 until 96) && x in 96 until 224 || y in 32 until 64 && x < 32
        // 0 is black and -1 is 0xFF white, so x / 4 % 2 makes alternating 4 px black and white
        // stripes.
        if (barred && x / 4 % 2 == 0) 0 else -1
    }

    private fun samples(header: IntArray, isDatamatrix: Boolean, isCode128: Boolean) =
        @Suppress("UNCHECKED_CAST")
        (preprocessImages.invoke(companion, image, 320, 128, header, isDatamatrix, isCode128) as Array<ByteArray>).toList()

    private fun region(left: Int, top: Int, right: Int, bottom: Int) =
        ByteArray((right - left) * (bottom - top)) { image[(top + it / (right - left)) * 320 + left + it % (right - left)] }

    @Test
    fun code128SamplesAreThePaddedRunsOfBarredTiles() {
        val header = IntArray(8)
        val found = samples(header, false, true)
        // The header holds each sample's width and height in turn, then 0. The two regions below
        // are 288 by 64 (x 32 to 320, y 0 to 64) and 288 by 96 (y 32 to 128).
        assertEquals(listOf(288, 64, 288, 96, 0), header.take(5))
        assertArrayEquals(region(32, 0, 320, 64), found[0])
        assertArrayEquals(region(32, 32, 320, 128), found[1])
        assertEquals(2, found.size)

        // A two-int header has room for one size pair, and only one sample comes back.
        assertEquals(1, samples(IntArray(2), false, true).size)
    }

    @Test
    fun dataMatrixOrNoFormatTakesTheWholeImage() {
        for (both in listOf(true, false)) {
            val header = IntArray(4)
            assertArrayEquals(image, samples(header, both, both).single())
            // Either way the header gets the full 320 by 128 and then 0.
            assertEquals(listOf(320, 128, 0), header.take(3))
        }
    }
}
