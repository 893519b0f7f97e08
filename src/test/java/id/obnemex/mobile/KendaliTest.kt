/*
 * Tests the control screen reached from the pusat login: the lists of kiosks and accounts, adding
 * a kiosk and an admin account, and the active switches. Each test first runs kendali, which waits
 * until the second kiosk appears. Some results are checked through Api calls made outside the UI,
 * to confirm what the server stored.
 */
package id.obnemex.mobile

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import id.obnemex.mobile.data.Api
import id.obnemex.mobile.data.ApiException
import id.obnemex.mobile.data.HasilMasuk
import id.obnemex.mobile.data.Perangkat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Kendali Pusat (issue 7): daftar, tambah kios/akun, sakelar aktif. */
class KendaliTest : Uji() {
    private fun kendali() {
        masuk("pusat")
        ketuk("Kendali")
        tunggu("KIOS-02")
    }

    @Test fun daftarKiosDanAkun() {
        kendali()
        // Each text is waited for in turn; together they cover activation, daily counts, roles,
        // status and relative time.
        listOf("Belum diaktivasi", "2 surat hari ini", "Dedi Pratama", "admin_pusat", "Nonaktif", "Online", "menit lalu")
            .forEach { tunggu(it) }
    }

    @Test fun tambahKiosDanAkunDuplikatDitolak() {
        kendali()
        ketukIkon("Tambah"); ketuk("Tambah kios")
        // Saving an empty form must show the required-code message and keep the form open.
        ketuk("Simpan"); tunggu("Kode kios wajib diisi.")
        ketik("Kode kios", "KIOS-03"); ketuk("Simpan")
        // The form counts as closed once its code field label is gone.
        r.waitUntil(10_000) { !ada("Kode kios") }
        tunggu("KIOS-03")
        ketukIkon("Tambah"); ketuk("Tambah akun admin kios")
        ketik("Nama", "Andi Wijaya"); ketik("Nama pengguna", "sekdes"); ketik("Kata sandi", "rahasia")
        ketuk("Simpan")
        // A username that is already taken is rejected with a message from the server.
        tunggu("Nama pengguna sudah dipakai.")
        // Typing into the first node showing the taken name adds "2" to the end, making it unique.
        r.onAllNodesWithText("sekdes")[0].performTextInput("2")
        ketuk("Simpan")
        r.waitUntil(10_000) { !ada("Kata sandi") }
        tunggu("Andi Wijaya")
        val a = runBlocking { Api.ambil<Perangkat>("perangkat") }.akun.single { it.username == "sekdes2" }
        // The new account keeps the given name, and its role comes back as the string "sekdes".
        assertEquals("Andi Wijaya" to "sekdes", a.nama to a.peran)
    }

    @Test fun sakelarNonaktifMenolakMasuk() {
        kendali()
        // The "Nonaktif" count starts at 1 and goes up by one with each switch, so each step
        // confirms that exactly one more item was turned off.
        fun nonaktif(n: Int) = r.waitUntil(10_000) { r.onAllNodesWithText("Nonaktif").fetchSemanticsNodes().size == n }
        nonaktif(1)
        ketukIkon("Aktif KIOS-01"); nonaktif(2)
        ketukIkon("Aktif Sari Wulandari"); nonaktif(3)
        // Once the account is turned off, a direct login must fail with ApiException code
        // AKUN_NONAKTIF.
        val e = runCatching { runBlocking { Api.kirim<HasilMasuk>("auth/login", "username" to "sekdes", "password" to "rahasia") } }
            .exceptionOrNull()
        assertEquals("AKUN_NONAKTIF", (e as? ApiException)?.kode)
        tunggu("Masuk ke akun Anda")
        // A login through the UI with the same account must show a message containing
        // "dinonaktifkan".
        masuk("sekdes")
        tunggu("dinonaktifkan")
    }
}
