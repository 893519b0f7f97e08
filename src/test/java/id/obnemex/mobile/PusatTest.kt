/*
 * Tests the pusat console after a login that @Before runs for every test: home shortcuts that open
 * pre-selected filters, editing the village profile, the audit log order, each menu item, settings
 * with the server address, and read-only letters, templates and reports. The small helpers go back
 * through the activity's dispatcher, wait for a selected node, and read a node's top position to
 * compare order on screen.
 */
package id.obnemex.mobile

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import id.obnemex.mobile.data.Api
import id.obnemex.mobile.data.Template
import id.obnemex.mobile.ui.salam
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class PusatTest : Uji() {
    @Before fun mulai() { masuk("pusat"); tunggu("Selamat datang") }

    /**
     * Runs on the UI thread because the back dispatcher must be called there.
     */
    fun balik() = r.runOnUiThread { r.activity.onBackPressedDispatcher.onBackPressed() }
    /**
     * Waits until some node has both this text and the selected state, which confirms a filter
     * chip was chosen.
     */
    fun terpilih(t: String) = r.waitUntil(10_000) { r.onAllNodes(hasText(t) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Matching uses a substring and reads the top edge in root coordinates, so two entries can be
     * compared by their vertical order.
     */
    fun y(t: String) = r.onNodeWithText(t, true).fetchSemanticsNode().boundsInRoot.top

    @Test fun beranda() {
        // The greeting is built with salam(), so the expected text matches the hour the test runs
        // at.
        tunggu("${salam()}, Rina")
        tunggu("Surat 7 hari terakhir")
        ketuk("Menunggu TTE")
        terpilih("Menunggu TTE")
        balik()
        ketuk("Perempuan")
        terpilih("Perempuan")
    }

    @Test fun desa() {
        ketuk("Desa")
        tunggu("Budi Santoso")
        r.onNodeWithText("Sukamaju").performTextClearance()
        ketik("Nama desa", "Mekarsari")
        ketuk("Simpan")
        tunggu("Profil desa tersimpan")
        ketuk("Surat desa")
        terpilih("Semua")
        balik()
        tunggu("· Mekarsari")
    }

    @Test fun audit() {
        // Two templates are turned off through the API, one after the other, before the audit
        // screen opens.
        runBlocking { Api.kirim<Template>("template/1/aktif"); Api.kirim<Template>("template/2/aktif") }
        ketuk("Lainnya")
        ketuk("Audit")
        tunggu("Menonaktifkan template Usaha")
        tunggu("Rina Kusuma · baru saja")
        // The Usaha entry must appear above the Domisili entry on screen.
        assertTrue(y("template Usaha") < y("template Domisili"))
    }

    @Test fun lainnya() {
        ketuk("Lainnya")
        // Each pair is a menu item and a text expected on the screen it opens. Going back must
        // return to the menu, shown by Keluar being visible.
        for ((menu, judul) in listOf("Laporan" to "Surat · Semua", "Riwayat surat" to "Antrean",
            "Template" to "Template surat", "Audit" to "Jejak perubahan", "Pengaturan" to "Versi")) {
            ketuk(menu); tunggu(judul); balik(); tunggu("Keluar")
        }
        ketuk("Keluar")
        tunggu("Masuk ke akun Anda")
    }

    @Test fun pengaturan() {
        ketuk("Lainnya")
        ketuk("Pengaturan")
        // The expected version text comes from BuildConfig, so it follows the build being tested.
        tunggu("Versi ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        ketuk("Ubah alamat server")
        ketuk("Tes koneksi")
        tunggu("Terhubung — OBNEMEX")
        r.onNodeWithText(server).performTextClearance()
        ketik("Alamat", "http://127.0.0.1:1/obnemex/")
        ketuk("Simpan")
        tunggu("Server: http://127.0.0.1:1/obnemex/")
    }

    @Test fun suratTemplateLaporan() {
        ketuk("Lainnya")
        ketuk("Riwayat surat")
        ketuk("Surat Keterangan Usaha")
        tunggu("Bagikan")
        ketukIkon("Kembali")
        tunggu("Antrean")
        balik()
        ketuk("Template")
        ketuk("Tidak Mampu")
        tunggu("Disembunyikan")
        // An opened template must have no edit or delete actions.
        assertTrue(!ada("Ubah") && !ada("Hapus"))
        balik()
        assertTrue(r.onAllNodesWithContentDescription("Tambah template").fetchSemanticsNodes().isEmpty())
        balik()
        ketuk("Laporan")
        ketuk("Warga · Laki-laki")
        terpilih("Laki-laki")
    }
}
