// Stand-in for ML Kit's Barcode on this JVM (see BarcodeScanning.kt): the members the plugin calls.
package com.google.mlkit.vision.barcode.common

class Barcode(val format: Int, val rawValue: String?) {
    companion object {
        const val FORMAT_CODE_128 = 1
        const val FORMAT_DATA_MATRIX = 16
    }
}
