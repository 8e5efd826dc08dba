/*
 * Drives the plugin through Host as its page would and checks two things: the replies Cordova
 * queues, and the preview view laid over the page. Each reply is compared in its encoded form: "S"
 * or "F", the keepCallback digit, Cordova's status number, the callback id, then the message
 * behind its type letter. At xxhdpi each coordinate the page passes is multiplied by three.
 */
package ooo.integrity.integrityBarcodeScanner

import android.Manifest
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class IntegrityBarcodeScannerTest {
    /**
     * Grants the permission before startCamera so that the call answers at once, and checks its
     * success, so each caller starts from a running scanner.
     */
    private fun startedHost(): Host {
        val host = Host()
        host.grantCamera()
        val id = host.exec("startCamera", "[10, 20, 100, 200, [\"code128\"]]")
        assertEquals("S01 $id ssuccess", host.reply(id))
        return host
    }

    /**
     * Position and layout size are both in device pixels, after the density scaling.
     */
    private fun assertViewAt(host: Host, x: Float, y: Float, width: Int, height: Int) {
        val preview = host.previewView()!!
        assertEquals(listOf(x, y), listOf(preview.x, preview.y))
        assertEquals(listOf(width, height), listOf(preview.layoutParams.width, preview.layoutParams.height))
    }

    @Test
    fun hostCreatesThePluginFromConfigXml() {
        assertTrue(Host().webView.pluginManager.getPlugin("IntegrityBarcodeScanner") is IntegrityBarcodeScanner)
    }

    @Test
    fun startCameraLaysTheScannerOverThePageInPixels() {
        // [10, 20, 100, 200] at density 3 gives x 30, y 60 and a 300 by 600 view.
        assertViewAt(startedHost(), 30f, 60f, 300, 600)
    }

    @Test
    fun startCameraWithoutPermissionRequestsItAndStartsOnceGranted() {
        val host = Host()
        val id = host.exec("startCamera", "[0, 0, 100, 100, []]")
        val request = shadowOf(host.activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0])
        assertNull(host.previewView())

        host.grantCamera()
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("S01 $id ssuccess", host.reply(id))
        assertNotNull(host.previewView())
    }

    @Test
    fun recreatedHostActivityDropsTheScannerOfItsOldPage() {
        // The new activity from recreate() must hold no scanner fragment.
        val activity = startedHost().controller.recreate().get()
        assertEquals(emptyList<Any>(), activity.supportFragmentManager.fragments.filterIsInstance<IntegrityBarcodeScannerFragment>())
    }

    @Test
    fun unknownActionIsAnsweredAsInvalid() {
        val host = Host()
        val id = host.exec("scanEverything")
        // F07 is a failure with Cordova's INVALID_ACTION status and no kept callback.
        assertEquals("F07 $id sInvalid action", host.reply(id))
    }

    @Test
    fun setViewportDimensionsMovesAndResizesTheScanner() {
        val host = Host()
        host.grantCamera()
        host.exec("startCamera", "[0, 0, 100, 100, []]")
        val id = host.exec("setViewportDimensions", "[10, 20, 200, 300]")
        assertEquals("S01 $id ssuccess", host.reply(id))
        assertViewAt(host, 30f, 60f, 600, 900)

        // The second call replaces the first rather than adding to it: [1, 2, 3, 4] gives 3, 6, 9
        // and 12.
        host.exec("setViewportDimensions", "[1, 2, 3, 4]")
        assertViewAt(host, 3f, 6f, 9, 12)
    }

    @Test
    fun actionsOnTheCameraAnswerNotOpenedWithoutOneAndAfterStopCamera() {
        val host = startedHost()
        // A second startCamera on a running scanner comes before the stop, so stopCamera must
        // still end with no view.
        host.exec("startCamera", "[0, 0, 100, 100, []]")
        val stop = host.exec("stopCamera")
        assertEquals("S01 $stop ssuccess", host.reply(stop))
        assertNull(host.previewView())

        // Both a host that never started the camera and one that stopped it answer F09, Cordova's
        // ERROR status.
        for (other in listOf(Host(), host)) {
            val viewport = other.exec("setViewportDimensions", "[1, 2, 3, 4]")
            assertEquals("F09 $viewport scamera not opened", other.reply(viewport))
            val torch = other.exec("setTorchState", "[true]")
            assertEquals("F09 $torch scamera not opened", other.reply(torch))
        }
    }

    @Test
    fun callsRightBeforeStopCameraLeaveNoScanner() {
        val host = Host()
        host.grantCamera()
        // The page's calls come on the bridge thread, before the UI thread has run their work
        val page = Thread {
            host.exec("startCamera", "[0, 0, 100, 100, []]")
            host.exec("setViewportDimensions", "[1, 2, 3, 4]")
            host.exec("stopCamera")
        }
        page.start()
        page.join()
        assertNull(host.previewView())
    }

    @Test
    fun getTorchStateIsOffWithoutCameraAndWithoutTorchValue() {
        for (host in listOf(Host(), startedHost())) {
            val id = host.exec("getTorchState")
            assertEquals("S01 $id f", host.reply(id))
        }
    }
}
