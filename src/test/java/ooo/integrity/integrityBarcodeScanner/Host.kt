package ooo.integrity.integrityBarcodeScanner

import android.Manifest
import android.os.Looper
import androidx.camera.view.PreviewView
import ooo.integrity.MainActivity
import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaWebViewImpl
import org.apache.cordova.NativeToJsMessageQueue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Runs the example host app and talks to it as its page does: each call goes through the host's
 * PluginManager as cordova.exec, and replies are read from the host's native-to-JS message queue,
 * which the page polls (bridge mode 0).
 */
class Host {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    /**
     * Private Cordova fields, read by reflection; field throws if either is still null.
     */
    val webView = field(CordovaActivity::class.java, "appView", activity) as CordovaWebViewImpl
    private val queue = field(CordovaWebViewImpl::class.java, "nativeToJsMessageQueue", webView) as NativeToJsMessageQueue
    private var nextCallbackId = 0
    private val replies = ArrayList<String>()

    init {
        // Mode 0 keeps replies in the queue until popAndEncode takes them, rather than pushing
        // them into the web view.
        queue.setBridgeMode(0)
    }

    /** Calls cordova.exec("IntegrityBarcodeScanner", action, args) and returns its callback id. */
    fun exec(action: String, args: String = "[]"): String {
        // Ids hold no space, because replies finds a reply's id as its second space-separated
        // word: IntegrityBarcodeScanner0, IntegrityBarcodeScanner1, and so on.
        val callbackId = "IntegrityBarcodeScanner" + nextCallbackId++
        webView.pluginManager.exec("IntegrityBarcodeScanner", action, callbackId, args)
        return callbackId
    }

    /** Grants the app the CAMERA permission, as the user would. */
    fun grantCamera() = shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)

    /**
     * Runs the work posted to the UI thread, where the plugin's view changes and replies are made.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The scanner's preview view, or null when none is laid over the page. */
    fun previewView(): PreviewView? {
        idle()
        return activity.findViewById(activity.resources.getIdentifier("integrity_barcode_scanner_container", "id", activity.packageName))
    }

    /**
     * Waits up to five seconds for count replies to callbackId and returns all it has, each as
     * the page receives it: "S" or "F", keepCallback, the status, the id and the message.
     */
    fun replies(callbackId: String, count: Int = 1): List<String> {
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            idle()
            var encoded = queue.popAndEncode(false)
            while (!encoded.isNullOrEmpty()) {
                // Each message is its length, a space and the message, concatenated: "37 S01
                // IntegrityBarcodeScanner0 ssuccess".
                val space = encoded.indexOf(' ')
                val length = encoded.substring(0, space).toInt()
                replies.add(encoded.substring(space + 1, space + 1 + length))
                encoded = encoded.substring(space + 1 + length)
            }
            // replies keeps every reply ever popped, for all ids, so count is the total received
            // for this id since the host started.
            val mine = replies.filter { it.split(' ')[1] == callbackId }
            // On timeout, fewer than count come back, possibly none; reply then gives null.
            if (mine.size >= count || System.currentTimeMillis() > deadline) return mine
            // Gives background threads time to post their results before the next idle.
            Thread.sleep(10)
        }
    }

    fun reply(callbackId: String) = replies(callbackId).firstOrNull()

    /**
     * single() throws when there is no scanner fragment or more than one.
     */
    fun fragment() = activity.supportFragmentManager.fragments.filterIsInstance<IntegrityBarcodeScannerFragment>().single()

    fun viewfinder() = field(IntegrityBarcodeScannerFragment::class.java, "viewfinder", fragment()) as Viewfinder

    private fun field(type: Class<*>, name: String, owner: Any): Any =
        type.getDeclaredField(name).apply { isAccessible = true }.get(owner)!!
}
