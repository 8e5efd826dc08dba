// Stand-in for ML Kit's InputImage on this JVM (see BarcodeScanning.kt): holds the image's luma.
package com.google.mlkit.vision.common

import android.graphics.ImageFormat
import android.media.Image

class InputImage private constructor(val width: Int, val height: Int, readLuma: () -> ByteArray) {
    /** Read when first decoded, so an image that is never processed is not copied. */
    val bytes by lazy(readLuma)

    /**
     * Both factories ignore rotationDegrees, unlike ML Kit, which turns the image before decoding.
     */
    companion object {
        const val IMAGE_FORMAT_YV12 = ImageFormat.YV12

        /** YV12 and NV21 buffers begin with the luma plane, which is all the decoder reads. */
        @JvmStatic
        fun fromByteArray(bytes: ByteArray, width: Int, height: Int, rotationDegrees: Int, format: Int) =
            InputImage(width, height) { bytes }

        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image.width, image.height) {
            val plane = image.planes[0]
            val buffer = plane.buffer.duplicate()
            val luma = ByteArray(image.width * image.height)
            for (row in 0 until image.height) {
                buffer.position(row * plane.rowStride)
                buffer.get(luma, row * image.width, image.width)
            }
            luma
        }
    }
}
