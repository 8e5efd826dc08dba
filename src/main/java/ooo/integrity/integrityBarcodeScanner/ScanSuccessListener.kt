package ooo.integrity.integrityBarcodeScanner

import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.OnSuccessListener
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

/**
 * Adapter that forwards a successful scan task to handleScanResults along with the shared state of
 * that frame.
 */
class ScanSuccessListener(
    val counter: AtomicInteger,
    val fragment: IntegrityBarcodeScannerFragment,
    val firstRef: Ref.IntRef,
    val index: Int,
    val secondRef: Ref.IntRef,
    val result: Ref.ObjectRef<*>,
    val proxy: ImageProxy
    ) : OnSuccessListener<Any?> {
    override fun onSuccess(it: Any?) {
        IntegrityBarcodeScannerFragment.handleScanResults(
            counter,
            fragment,
            firstRef,
            index,
            secondRef,
            result,
            proxy,
            it as List<*>?
        )
    }
}
