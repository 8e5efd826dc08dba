package ooo.integrity.integrityBarcodeScanner

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import com.google.mlkit.vision.barcode.BarcodeScanner
import kotlin.jvm.internal.Ref

/**
 * CameraX analyzer that hands each frame to analyzeImage; the Ref holders are shared mutable state
 * that persists between frames.
 */
class FrameAnalyzer(
    val fragment: IntegrityBarcodeScannerFragment,
    val previewView: PreviewView,
    val scanner: BarcodeScanner,
    val secondScanner: BarcodeScanner,
    val timestamp: Ref.LongRef,
    val first: Ref.IntRef,
    val second: Ref.IntRef,
    val third: Ref.IntRef,
    val result: Ref.ObjectRef<*>
    ) :
    ImageAnalysis.Analyzer {
    override fun analyze(proxy: ImageProxy) {
        // analyzeImage receives the proxy, so closing the frame is left to that path.
        IntegrityBarcodeScannerFragment.analyzeImage(
            fragment,
            previewView,
            scanner,
            secondScanner,
            timestamp,
            first,
            second,
            third,
            result,
            proxy
        )
    }
}
