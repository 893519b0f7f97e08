/*
 * Base for the Robolectric Compose tests. Each test instance starts its own StubServer, and the
 * order-0 rule writes that server's URL into the "sesi" preferences before the order-1 rule
 * launches MainActivity. The helper methods find nodes by text or content description, wait up to
 * 10 seconds, and act on the first match.
 */
package id.obnemex.mobile

import android.content.Context
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import id.obnemex.stubs.StubServer
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/** Dasar uji: server tiruan baru per uji, MainActivity diarahkan ke sana, pembantu ketuk/ketik/masuk. */
@RunWith(RobolectricTestRunner::class)
abstract class Uji {
    /**
     * JUnit creates a new instance for each test, so each test gets a new server port and a
     * freshly seeded store.
     */
    val server = "http://127.0.0.1:${StubServer.mulai()}/obnemex/"

    @get:Rule(order = 0)
    val arah = object : ExternalResource() {
        override fun before() {
            // clear() drops everything an earlier test saved, and commit() writes synchronously,
            // so the server URL is in place before the activity reads it.
            pref().edit().clear().putString("server", server).commit()
            // Robolectric membuang antrean looper antar uji; kiriman AndroidUiDispatcher yang ikut
            // terbuang membuatnya macet (Compose tak pernah idle). Tandanya direset dan dikirim ulang.
            val ud = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach { ReflectionHelpers.setField(ud, it, false) }
            ud.dispatch(EmptyCoroutineContext, Runnable {})
        }
    }

    /**
     * Order 1 makes the activity launch only after arah.before has prepared the preferences and
     * the dispatcher.
     */
    @get:Rule(order = 1)
    val r = createAndroidComposeRule<MainActivity>()

    fun pref() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("sesi", 0)

    /**
     * Matches by substring, so "26 warga" is found inside a longer line.
     */
    fun ada(teks: String) = r.onAllNodesWithText(teks, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun tunggu(teks: String) = r.waitUntil(10_000) { ada(teks) }

    /**
     * The wait matches by substring, while the click looks up nodes with the default exact match
     * and takes the first one.
     */
    fun ketuk(teks: String) {
        tunggu(teks)
        r.onAllNodesWithText(teks).onFirst().performClick()
    }

    fun ketukIkon(deskripsi: String) {
        r.waitUntil(10_000) { r.onAllNodesWithContentDescription(deskripsi).fetchSemanticsNodes().isNotEmpty() }
        r.onAllNodesWithContentDescription(deskripsi).onFirst().performClick()
    }

    /**
     * There is no wait here, so the field with this label must already be on screen.
     */
    fun ketik(label: String, isi: String) = r.onNodeWithText(label).performTextInput(isi)

    /**
     * Takes the password "rahasia" unless another is given, and clicks "Masuk" without waiting for
     * the result.
     */
    fun masuk(pengguna: String, sandi: String = "rahasia") {
        ketik("Nama pengguna", pengguna)
        ketik("Kata sandi", sandi)
        r.onNodeWithText("Masuk").performClick()
    }
}
