/*
 * Adapts the success callback of one barcode scan to the fragment's static handleScanResults. It
 * passes the decoded barcodes on with the frame's ImageProxy and this listener's fixed
 * sampleIndex. The countdown and Ref holders come from the listener's creator, so listeners built
 * from the same objects update one shared best-barcode and previous-value state.
 */
package ooo.integrity.integrityBarcodeScanner

import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.OnSuccessListener
import com.google.mlkit.vision.barcode.common.Barcode
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

class ScanSuccessListener(
    val sampleCountdown: AtomicInteger,
    val fragment: IntegrityBarcodeScannerFragment,
    val bestBarcodeIndex: Ref.IntRef,
    val sampleIndex: Int,
    val bestBarcodeFound: Ref.IntRef,
    val previousBarcodeValue: Ref.ObjectRef<String>,
    val imageProxy: ImageProxy
    ) : OnSuccessListener<List<Barcode>> {
    override fun onSuccess(barcodes: List<Barcode>) {
        IntegrityBarcodeScannerFragment.handleScanResults(
            sampleCountdown,
            fragment,
            bestBarcodeIndex,
            sampleIndex,
            bestBarcodeFound,
            previousBarcodeValue,
            imageProxy,
            barcodes
        )
    }
}
