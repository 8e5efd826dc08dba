// Stand-in for ML Kit's barcode scanning API, whose decoder is an Android-only native library that
// cannot load on this JVM: only the members the plugin calls, decoding with ZXing.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.io.Closeable

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = ZxingBarcodeScanner(options.formats)
}

interface BarcodeScanner : Closeable {
    fun process(image: InputImage): Task<List<Barcode>>
}

class BarcodeScannerOptions private constructor(val formats: Int) {
    class Builder {
        private var formats = 0

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            formats = moreFormats.fold(format) { mask, more -> mask or more }
            return this
        }

        fun build() = BarcodeScannerOptions(formats)
    }
}

private class ZxingBarcodeScanner(mask: Int) : BarcodeScanner {
    private val formats = mapOf(
        Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128,
        Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX
    ).filterKeys { (it and mask) != 0 }

    /** Decodes the image's luma bytes; a task with an empty list when no barcode is found. */
    override fun process(image: InputImage): Task<List<Barcode>> {
        val source = PlanarYUVLuminanceSource(
            image.bytes, image.width, image.height, 0, 0, image.width, image.height, false
        )
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to formats.values.toList(),
            DecodeHintType.TRY_HARDER to true
        )
        val barcodes = try {
            GenericMultipleBarcodeReader(MultiFormatReader())
                .decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints)
                .map { result -> Barcode(formats.entries.first { it.value == result.barcodeFormat }.key, result.text) }
        } catch (e: NotFoundException) {
            emptyList()
        }
        // The task is already complete here, whereas ML Kit runs detection asynchronously and
        // completes its task later.
        return Tasks.forResult(barcodes)
    }

    /**
     * Does nothing here, unlike ML Kit's close, which releases the detector.
     */
    override fun close() {}
}
