package ooo.integrity.integrityBarcodeScanner

import android.Manifest
import androidx.camera.view.PreviewView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class IntegrityBarcodeScannerTest {
    private fun grantCamera() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.CAMERA)

    @Test
    fun hostCreatesThePluginFromConfigXml() {
        val plugin = Host().webView.pluginManager.getPlugin("IntegrityBarcodeScanner")
        assertTrue(plugin is IntegrityBarcodeScanner)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun startCameraLaysTheScannerOverThePageInPixels() {
        grantCamera()
        val host = Host()
        val id = host.exec("startCamera", "[10, 20, 100, 200, [\"code128\"]]")
        assertEquals("S01 $id ssuccess", host.reply(id))
        val preview = host.activity.findViewById<PreviewView>(
            host.activity.resources.getIdentifier("integrity_barcode_scanner_container", "id", "ooo.integrity"))!!
        assertEquals(300, preview.layoutParams.width)
        assertEquals(600, preview.layoutParams.height)
        assertEquals(30f, preview.x)
        assertEquals(60f, preview.y)
    }

    @Test
    fun startCameraWithoutPermissionRequestsIt() {
        val host = Host()
        host.exec("startCamera", "[0, 0, 100, 100, []]")
        assertEquals(Manifest.permission.CAMERA, shadowOf(host.activity).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun unknownActionIsAnsweredAsInvalid() {
        val host = Host()
        val id = host.exec("scanEverything")
        assertEquals("F07 $id sInvalid action", host.reply(id))
    }
}
