package ooo.integrity.integrityBarcodeScanner

import ooo.integrity.camera.CameraStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The README's start command (not part of the default test run): starts the example host app,
 * sends the page's calls through its PluginManager and prints each reply. The image files named
 * by -Dexample.images (comma-separated, PNG or JPEG) are shown to the camera stand-in in turn.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleStart {
    @Test
    fun start() {
        val host = Host()
        host.grantCamera()
        fun print(call: String, id: String, count: Int = 1) = println("$call -> ${host.replies(id, count)}")

        val start = host.exec("startCamera", "[0, 0, 320, 480, [\"code128\", \"datamatrix\"]]")
        val viewport = host.exec("setViewportDimensions", "[10, 20, 200, 300]")
        print("startCamera [0, 0, 320, 480, [\"code128\", \"datamatrix\"]]", start)
        print("setViewportDimensions [10, 20, 200, 300]", viewport)
        print("getTorchState", host.exec("getTorchState"))
        host.exec("setTorchState", "[true]")
        println("setTorchState [true] -> no reply: without a camera device the torch never changes")

        val listener = host.exec("setListener")
        var found = 0
        // An unset property splits to one blank name, which the filter drops, so no frame is
        // shown.
        for (path in System.getProperty("example.images", "").split(',').filter { it.isNotBlank() }) {
            CameraStandIn.show(host.fragment().cameraController, CameraStandIn.frameOf(File(path)), 0)
            // replies returns every listener reply so far, so this waits for one more than before
            // and prints only the new ones. An image without a barcode costs the five-second wait.
            val replies = host.replies(listener, found + 1)
            println("$path -> listener ${replies.drop(found)}")
            found = replies.size
        }

        // After stopCamera, the viewport call is answered with "camera not opened", and
        // scanEverything is an unknown action.
        print("stopCamera", host.exec("stopCamera"))
        print("setViewportDimensions [10, 20, 200, 300]", host.exec("setViewportDimensions", "[10, 20, 200, 300]"))
        print("scanEverything", host.exec("scanEverything"))
    }
}
