/*
 * Hosts the Compose UI in a single activity. It draws edge to edge with transparent system bars
 * and initialises Sesi with the application context before setting the ObnemexApp content. It also
 * ties NfcHub to the foreground by calling mulai on resume and berhenti on pause.
 */
package id.obnemex.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import id.obnemex.mobile.data.Sesi
import id.obnemex.mobile.nfc.NfcHub

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
        )
        // Runs before setContent so that the first composition already sees Sesi initialised.
        Sesi.init(applicationContext)
        setContent { ObnemexApp() }
    }

    override fun onResume() {
        super.onResume()
        NfcHub.mulai(this)
    }

    override fun onPause() {
        NfcHub.berhenti(this)
        super.onPause()
    }
}
