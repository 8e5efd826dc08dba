/*
 * Adapts the fragment's static analyzeImage to CameraX's ImageAnalysis.Analyzer interface. Each
 * frame delivered to analyze is forwarded with the views, both barcode scanners and the Ref
 * holders given at construction. The holders are mutable objects rather than values, so every
 * analyzer built from the same holders reads and writes one shared set of counters and one last
 * barcode value.
 */
package ooo.integrity.integrityBarcodeScanner

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import com.google.mlkit.vision.barcode.BarcodeScanner
import kotlin.jvm.internal.Ref

class FrameAnalyzer(
    val fragment: IntegrityBarcodeScannerFragment,
    val previewView: PreviewView,
    val code128Scanner: BarcodeScanner,
    val datamatrixScanner: BarcodeScanner,
    val lastFpsTimestamp: Ref.LongRef,
    val frameCounter: Ref.IntRef,
    val bestBarcodeIndex: Ref.IntRef,
    val bestBarcodeFound: Ref.IntRef,
    val previousBarcodeValue: Ref.ObjectRef<String>
    ) :
    ImageAnalysis.Analyzer {
    override fun analyze(proxy: ImageProxy) {
        IntegrityBarcodeScannerFragment.analyzeImage(
            fragment,
            previewView,
            code128Scanner,
            datamatrixScanner,
            lastFpsTimestamp,
            frameCounter,
            bestBarcodeIndex,
            bestBarcodeFound,
            previousBarcodeValue,
            proxy
        )
    }
}
