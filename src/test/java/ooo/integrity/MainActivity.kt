package ooo.integrity

import android.os.Bundle
import org.apache.cordova.CordovaActivity

/** The example host app's activity, as a Cordova app generates it: loads the page of config.xml. */
class MainActivity : CordovaActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // super.onCreate must run first, since it reads launchUrl from config.xml.
        loadUrl(launchUrl)
    }
}
