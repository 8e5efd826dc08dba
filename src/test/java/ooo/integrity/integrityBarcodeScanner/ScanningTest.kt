/*
 * Starts a host with a viewport and symbologies and registers the listener. It then shows the
 * listener ZXing-encoded 640x480 frames through CameraStandIn. Decoded barcodes arrive as S11
 * replies: success with the callback kept, carrying JSON of typeId, type and text. The
 * viewfinder's reticle is read by reflection, in device pixels at xxhdpi.
 */
package ooo.integrity.integrityBarcodeScanner

import android.graphics.Rect
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import ooo.integrity.camera.CameraStandIn
import ooo.integrity.camera.LumaFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class ScanningTest {
    private lateinit var host: Host
    private lateinit var listener: String

    /**
     * Each call builds a fresh host, so a second start() in one test drops the first host.
     */
    private fun start(viewport: String, symbologies: String) {
        host = Host()
        host.grantCamera()
        host.exec("startCamera", "[$viewport, $symbologies]")
        listener = host.exec("setListener")
        // Runs the UI work that startCamera queued before any frame is shown.
        host.idle()
    }

    /** A 640x480 camera frame with the barcode in its centre, made by ZXing's encoder. */
    private fun frame(format: BarcodeFormat, text: String, codeWidth: Int, codeHeight: Int): LumaFrame {
        val code = MultiFormatWriter().encode(text, format, codeWidth, codeHeight)
        val left = (640 - code.width) / 2
        val top = (480 - code.height) / 2
        // The code is centred, and every pixel outside it is white (-1).
        return LumaFrame(ByteArray(640 * 480) { i ->
            val x = i % 640 - left
            val y = i / 640 - top
            if (x in 0 until code.width && y in 0 until code.height && code[x, y]) 0 else -1
        }, 640, 480)
    }

    /** Shows the frame to the camera and returns what the listener received. */
    private fun scan(frame: LumaFrame, rotationDegrees: Int, expected: Int = 1): List<String> {
        val proxy = CameraStandIn.show(host.fragment().cameraController, frame, rotationDegrees)
        host.idle()
        // The analyzer must close each frame it is handed.
        assertTrue(proxy.closed)
        // With expected 0, replies() returns at once with whatever has arrived.
        return host.replies(listener, expected)
    }

    @Test
    fun setEnabledSymbologiesChangesTheReticle() {
        start("0, 0, 100, 100", "[]")
        // The 100x100 viewport is 300x300 px. Code 128 alone gives a 268x60 strip with square
        // corners. Any set with Data Matrix gives a 180x180 rounded square. Names match regardless
        // of case.
        for ((names, reticle, rounded) in listOf(
            Triple("[\"CODE128\"]", Rect(16, 120, 284, 180), false),
            Triple("[\"datamatrix\"]", Rect(60, 60, 240, 240), true),
            Triple("[\"code128\", \"DataMatrix\"]", Rect(60, 60, 240, 240), true))) {
            val id = host.exec("setEnabledSymbologies", "[$names]")
            assertEquals("S01 $id ssuccess", host.reply(id))
            assertEquals(reticle, host.viewfinder().reticle)
            assertEquals(rounded, host.viewfinder().reticleRounded)
        }
    }

    @Test
    fun code128FrameReachesTheListener() {
        start("0, 0, 100, 100", "[\"code128\"]")
        // typeId 1 and 16 equal the stub Barcode's FORMAT_CODE_128 and FORMAT_DATA_MATRIX.
        assertEquals(listOf("S11 $listener {\"typeId\":1,\"type\":\"code128\",\"text\":\"0042\"}"),
            scan(frame(BarcodeFormat.CODE_128, "0042", 360, 480), 0))
    }

    @Test
    fun dataMatrixFrameTurnedAQuarterReachesTheListener() {
        start("0, 0, 100, 100", "[\"datamatrix\"]")
        assertEquals(listOf("S11 $listener {\"typeId\":16,\"type\":\"datamatrix\",\"text\":\"LOT 7\"}"),
            scan(frame(BarcodeFormat.DATA_MATRIX, "LOT 7", 120, 120), 90))
    }

    @Test
    fun frameWithoutBarcodeReportsNothing() {
        start("0, 0, 100, 100", "[\"code128\", \"datamatrix\"]")
        // A byte ramp repeating every 251 values holds no barcode, so no listener reply is
        // expected.
        assertEquals(emptyList<String>(), scan(LumaFrame(ByteArray(640 * 480) { (it % 251).toByte() }, 640, 480), 0, 0))
    }

    @Test
    fun reticlesOfTallAndWideViewsStayInsideAndTheirFramesScan() {
        start("0, 0, 360, 740", "[\"code128\", \"datamatrix\"]")
        val reticle = host.viewfinder().reticle
        // 360x740 at density 3 is 1080x2220, so the reticle must lie within the view's own pixels.
        assertTrue(reticle.toString(), Rect(0, 0, 1080, 2220).contains(reticle))
        assertEquals(1, scan(frame(BarcodeFormat.DATA_MATRIX, "TALL", 120, 120), 90).size)

        start("0, 0, 360, 60", "[\"code128\"]")
        val strip = host.viewfinder().reticle
        assertTrue(strip.toString(), Rect(0, 0, 1080, 180).contains(strip))
        assertEquals(1, scan(frame(BarcodeFormat.CODE_128, "WIDE", 600, 100), 0).size)
    }
}
