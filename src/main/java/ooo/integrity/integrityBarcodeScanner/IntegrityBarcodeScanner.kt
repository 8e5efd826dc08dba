/*
 * Cordova plugin that turns JavaScript actions into control of an on-screen barcode scanner
 * fragment. startCamera checks the camera permission, asking for it first if needed. It then
 * builds the fragment from viewport values in dp and a list of symbology names. Later actions
 * resize it, change symbologies or the torch, or remove it; view work is posted to the UI thread,
 * while answers go back through Cordova callbacks. reportBarcode forwards each barcode to the
 * callback kept by setListener.
 */
package ooo.integrity.integrityBarcodeScanner

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.TypedValue
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.common.Barcode
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class IntegrityBarcodeScanner : CordovaPlugin() {

    companion object {
        /**
         * Bit flags, so several symbologies combine into one Int with bitwise or; they are the
         * scanner's format values, which the fragment reads the mask with.
         */
        const val SYMBOLOGY_CODE128 = Barcode.FORMAT_CODE_128
        const val SYMBOLOGY_DATAMATRIX = Barcode.FORMAT_DATA_MATRIX
        private const val REQUEST_CODE_PERMISSIONS = 10
        private val REQUIRED_PERMISSIONS = mutableListOf(
            Manifest.permission.CAMERA
        ).toTypedArray()
    }

    /**
     * The scanner currently shown, or null when none is started; stopCamera clears it before
     * removal, so later actions answer as if the camera were closed.
     */
    private var mFragment: IntegrityBarcodeScannerFragment? = null
    /**
     * Kept from setListener and reused for every barcode, which works because each result is sent
     * with keepCallback.
     */
    private var listenerCallback: CallbackContext? = null
    // A startCamera call that waits for the user's answer to the permission request
    private var pendingStart: Pair<JSONArray, CallbackContext>? = null

    /**
     * Returns true for every known action, even one that answers with an error, and false for
     * unknown ones so Cordova treats them as not handled.
     */
    @Throws(JSONException::class)
    override fun execute(
        action: String,
        args: JSONArray,
        callbackContext: CallbackContext,
    ): Boolean {
        when (action) {
            "startCamera" ->
                if (allPermissionsGranted()) {
                    initFragment(args, callbackContext)
                    return true
                } else {
                    // The call is answered once the user has answered the permission request
                    pendingStart = Pair(args, callbackContext)
                    cordova.requestPermissions(
                        this,
                        REQUEST_CODE_PERMISSIONS,
                        REQUIRED_PERMISSIONS
                    )
                    return true
                }
            "stopCamera" ->
                {
                    // Taking the reference and nulling the field before the removal is posted
                    // means a second stopCamera finds nothing to remove; with no fragment the call
                    // still reports success.
                    if(mFragment != null){
                        val fragment = mFragment!!
                        mFragment = null
                        cordova.activity.runOnUiThread {
                            // Removal runs on the UI thread, so success below is sent before the
                            // fragment is actually gone.
                            cordova.activity.supportFragmentManager.beginTransaction().remove(fragment).commit()
                        }
                    }
                    callbackContext.success("success")
                    return true
                }
            "setViewportDimensions" -> {
                if (mFragment == null) {
                    callbackContext.error("camera not opened")
                } else {
                    // args is read inside the UI-thread block, so a missing entry throws there
                    // rather than from execute, and the success below is sent without waiting for
                    // the resize.
                    cordova.activity.runOnUiThread {
                        val displayMetrics = cordova.activity.resources.displayMetrics
                        // Each dp value is scaled by screen density and then truncated: at density
                        // 2.75, 100 dp becomes 275.0 px and 101 dp becomes 277.75, passed on as
                        // 277.
                        val x = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            args.getDouble(0).toFloat(),
                            displayMetrics
                        )
                        val y = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            args.getDouble(1).toFloat(),
                            displayMetrics
                        )
                        val width = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            args.getDouble(2).toFloat(),
                            displayMetrics
                        )
                        val height = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            args.getDouble(3).toFloat(),
                            displayMetrics
                        )
                        mFragment?.setViewportDimensions(
                            x.toInt(),
                            y.toInt(),
                            width.toInt(),
                            height.toInt()
                        )
                    }
                    callbackContext.success("success")
                }
                return true
            }
            "setListener" ->
                {
                    // No result is sent now; the callback stays open for reportBarcode, and a
                    // later setListener replaces the earlier one.
                    listenerCallback = callbackContext
                    return true
                }
            "setEnabledSymbologies" ->{
                // With no fragment the mask is dropped and the call still succeeds; the next
                // startCamera reads its own list instead.
                mFragment?.updateSymbologies(
                    extractSymbologiesArray(args.getJSONArray(0))
                )
                callbackContext.success("success")
                return true
            }
            "setTorchState" -> {
                if (mFragment == null) {
                    callbackContext.error("camera not opened")
                } else {
                    cordova.activity.runOnUiThread {
                        // The value sent is the torch state read back after the change completes,
                        // not the requested one. The listener runs on the thread pool, moves to
                        // the UI thread to read the state, then back to the pool to send it; if
                        // the fragment is gone by then, false is sent.
                        mFragment?.setTorchState(args.getBoolean(0))?.addListener({
                            cordova.activity.runOnUiThread {
                                val torchState = mFragment?.getTorchState() ?: false
                                cordova.threadPool.execute {
                                    callbackContext.sendPluginResult(
                                        PluginResult(
                                            PluginResult.Status.OK,
                                            torchState
                                        )
                                    )
                                }
                            }
                        }, cordova.threadPool)
                    }
                }
                return true
            }
            "getTorchState" ->
                {
                    cordova.activity.runOnUiThread {
                        // Without a fragment this answers false rather than an error, unlike
                        // setTorchState.
                        val torchState = mFragment?.getTorchState() ?: false
                        callbackContext.sendPluginResult(
                            PluginResult(
                                PluginResult.Status.OK,
                                torchState
                            )
                        )
                    }
                    return true
                }
        }
        return false
    }

    /**
     * Expects x, y, width and height in dp at indices 0 to 3 and an array of symbology names at
     * index 4; the pixel values reach the fragment through its arguments bundle and the mask
     * through its symbologies field.
     */
    private fun initFragment(args: JSONArray, callbackContext: CallbackContext) {
        val fragment = IntegrityBarcodeScannerFragment(this)
        mFragment = fragment
        val displayMetrics = cordova.activity.resources.displayMetrics
        val x = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            args.getDouble(0).toFloat(),
            displayMetrics
        )
        val y = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            args.getDouble(1).toFloat(),
            displayMetrics
        )
        val width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            args.getDouble(2).toFloat(),
            displayMetrics
        )
        val height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            args.getDouble(3).toFloat(),
            displayMetrics
        )
        val symbologies = args.getJSONArray(4)

        fragment.symbologies = extractSymbologiesArray(symbologies)

        val bundle = Bundle()
        bundle.putInt("IntegrityBarcodeScanner.x", x.toInt())
        bundle.putInt("IntegrityBarcodeScanner.y", y.toInt())
        bundle.putInt("IntegrityBarcodeScanner.width", width.toInt())
        bundle.putInt("IntegrityBarcodeScanner.height", height.toInt())
        fragment.arguments = bundle

        cordova.activity.runOnUiThread {
            // Reuse the fragment container if it already exists, otherwise add a full-screen one
            var layoutView = cordova.activity.findViewById<FrameLayout>(20)
            if (layoutView == null) {
                val frameLayout = FrameLayout(cordova.activity.applicationContext)
                // The same id is used for the lookup above, so later startCamera calls find this
                // container instead of adding another.
                frameLayout.id = 20
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                layoutView = frameLayout
                cordova.activity.addContentView(layoutView, params)
            }
            // replace removes a scanner that an earlier startCamera left in the container
            cordova.activity.supportFragmentManager.beginTransaction()
                .replace(layoutView.id, fragment).commit()
        }
        // Success is sent at once, before the posted transaction has run, so the scanner may not
        // be on screen yet when JavaScript hears back.
        callbackContext.success("success")
    }

    /**
     * requestCode and grantResults are ignored; the permission is checked again, and only a
     * startCamera held in pendingStart is answered, once.
     */
    override fun onRequestPermissionResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        val start = pendingStart ?: return
        pendingStart = null
        if (allPermissionsGranted()) {
            initFragment(start.first, start.second)
        } else {
            start.second.error("camera permission denied")
        }
    }

    private fun allPermissionsGranted() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(
            cordova.context,
            it
        ) == PackageManager.PERMISSION_GRANTED
    }

    // Combines the given symbology names into a bitmask of SYMBOLOGY_* flags
    private fun extractSymbologiesArray(a: JSONArray): Int {
        // Names match case-insensitively and unknown ones are skipped: ["Code128", "qr"] gives
        // SYMBOLOGY_CODE128 alone, a repeated name changes nothing, and an empty array gives 0.
        var retval = 0
        a.let {
            for (i in 0 until it.length()) {
                when (a.getString(i).lowercase()) {
                    "code128" -> retval = retval or SYMBOLOGY_CODE128
                    "datamatrix" -> retval = retval or SYMBOLOGY_DATAMATRIX
                }
            }
        }
        return retval
    }

    /**
     * Sends typeId, type and text on the setListener callback, from a thread-pool task; with no
     * listener set, the barcode is dropped.
     */
    fun reportBarcode(barcode: Barcode){
        val barcodeData = JSONObject()
        barcodeData.put("typeId", barcode.format)
        barcodeData.put("type", barcodeTypeToString(barcode.format))
        barcodeData.put("text", barcode.rawValue)
        val retval = PluginResult(PluginResult.Status.OK, barcodeData)
        // Keeps the JavaScript callback open so the same listener can receive later barcodes.
        retval.keepCallback = true
        listenerCallback?.let {
            cordova.threadPool.execute {
                listenerCallback!!.sendPluginResult(
                    retval
                )
            }
        }
    }

    /**
     * Only the two supported formats have names; any other gives an empty type name, while typeId
     * still carries the numeric format.
     */
    private fun barcodeTypeToString(bt: Int): String {
        return when(bt){
            Barcode.FORMAT_DATA_MATRIX -> "datamatrix"
            Barcode.FORMAT_CODE_128 -> "code128"
            else -> ""
        }
    }
}
