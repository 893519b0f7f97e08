// Start of the app on this machine: a stand-in for an Android device. Starts StubServer, points
// Sesi.server at it, launches MainActivity under Robolectric and writes the screen to target/layar.png.
package id.obnemex.stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import id.obnemex.mobile.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Mulai {
    @Test
    fun mulai() {
        val server = "http://127.0.0.1:${StubServer.mulai()}/obnemex/"
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("sesi", 0)
            .edit().putString("server", server).commit()
        val layar = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val gambar = Bitmap.createBitmap(layar.width, layar.height, Bitmap.Config.ARGB_8888)
        layar.draw(Canvas(gambar))
        File("target/layar.png").outputStream().use { gambar.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
