/*
 * Tests the login screen and session handling: an empty form, a wrong password, a successful login
 * that stores a token and role, a disabled account, the server-address dialog, an expired token,
 * and how Api maps bad HTTP replies to ApiException. Assertions read Sesi directly, to check what
 * each flow saved.
 */
package id.obnemex.mobile

import id.obnemex.mobile.data.Api
import id.obnemex.mobile.data.ApiException
import id.obnemex.mobile.data.Sesi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import org.junit.Test

class MasukTest : Uji() {
    @Test fun fieldKosongDitolak() {
        // Tapping login with both fields empty must show the local validation message.
        r.onNodeWithText("Masuk").performClick()
        tunggu("Isi nama pengguna dan kata sandi.")
    }

    @Test fun sandiSalahMenampilkanPesanServer() {
        masuk("sekdes", "salah")
        tunggu("Nama pengguna atau kata sandi salah.")
    }

    @Test fun masukMenyimpanSesiDanMenyapa() {
        masuk("sekdes")
        tunggu("Selamat datang, Sari Wulandari")
        // A successful login must leave a token and the user's role in Sesi.
        assertNotNull(Sesi.token)
        assertEquals("sekdes", Sesi.pengguna?.role)
    }

    @Test fun akunNonaktifDitolak() {
        masuk("nonaktif")
        tunggu("dinonaktifkan")
        // A rejected login must not store a token.
        assertEquals(null, Sesi.token)
    }

    @Test fun dialogServerTesDanSimpan() {
        ketukIkon("Alamat server")
        ketuk("Tes koneksi")
        tunggu("Terhubung — OBNEMEX")
        // Clears the field that shows the current server address before typing an unreachable one.
        r.onNodeWithText(server).performTextClearance()
        ketik("Alamat", "http://127.0.0.1:1/obnemex/")
        ketuk("Tes koneksi")
        tunggu("Tidak bisa terhubung ke server.")
        // Testing a connection does not change Sesi.server; only Simpan does, and after the
        // activity is recreated the saved address must still be shown.
        assertEquals(server, Sesi.server)
        ketuk("Simpan")
        r.activityRule.scenario.recreate()
        tunggu("Server: http://127.0.0.1:1/obnemex/")
    }

    @Test fun sesiHabisKembaliKeMasuk() {
        masuk("sekdes")
        tunggu("Selamat datang")
        // A token the server no longer accepts must send the user back to login on the next
        // request.
        Sesi.token = "basi"
        ketuk("Surat")
        tunggu("Sesi Anda berakhir")
        tunggu("Masuk ke akun Anda")
    }

    @Test fun galatApi() {
        // Returns the ApiException thrown by the ping, or null if none is thrown. It also leaves
        // Sesi.server set to the given address.
        fun galat(alamat: String) = try {
            Sesi.server = alamat
            runBlocking { Api.ambil<Any>("ping") }
            null
        } catch (e: ApiException) { e }
        // Each case replaces the last path segment of the test server address to reach an endpoint
        // that misbehaves in its own way.
        val dasar = server.removeSuffix("obnemex/")
        assertEquals(404, galat("${dasar}hilang/")?.kodeHttp)
        // A 200 reply whose body is invalid gives a message that starts with the invalid-response
        // text and the status code.
        assertTrue(galat("${dasar}rusak/")!!.message!!.startsWith("Balasan server tidak valid (200)"))
        assertEquals("Terjadi kesalahan (200).", galat("${dasar}tanpaok/")?.message)
    }
}
