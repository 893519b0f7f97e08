/*
 * Tests the kades role's screens against the test server. Each test starts through the kades
 * helper, which signs in and waits for the home chart title before tapping the labels it is given.
 * The tests cover home summaries, opening a letter PDF, resident details, read-only templates,
 * filtered reports, logging out and the device list. The last test composes the device card alone
 * and sets its Pemuat state by hand.
 */
package id.obnemex.mobile

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import id.obnemex.mobile.data.Akun
import id.obnemex.mobile.data.Perangkat
import id.obnemex.mobile.kades.PerangkatKartuContent
import id.obnemex.mobile.ui.Muat
import id.obnemex.mobile.ui.Pemuat
import org.junit.Assert.assertFalse
import org.junit.Test

/** Ruang kerja Kades di server tiruan: satu uji per tugas issue 4. */
class KadesTest : Uji() {
    /**
     * Labels are tapped in the order given, so later labels can be on screens opened by earlier
     * ones.
     */
    private fun kades(vararg teks: String) {
        masuk("kades")
        tunggu("Surat 7 hari terakhir")
        teks.forEach { ketuk(it) }
    }

    @Test fun berandaRingkasanGrafikPerangkat() {
        kades()
        tunggu("Selamat "); tunggu("Sukamaju"); tunggu("KIOS-01"); tunggu("Rina Kusuma")
        assertFalse(ada("Dedi Pratama")) // kartu beranda: tiga akun pertama saja
        ketuk("Menunggu TTE")
        // After the filter is tapped, the test waits up to 10 seconds for a count text of one
        // letter.
        r.waitUntil(10_000) { r.onAllNodesWithText("1 surat").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun suratMembukaPdf() {
        kades("Surat", "Surat Keterangan Usaha")
        tunggu("Berkas PDF siap dibagikan")
    }

    @Test fun wargaMembukaPerincian() {
        kades("Warga", "Ahmad Fauzi")
        tunggu("NIK "); tunggu("04A1B2C3")
    }

    @Test fun templateBacaSaja() {
        kades("Template surat", "Domisili")
        tunggu("Tampil di kios")
        // The add-template action must not exist, so this role can only read templates.
        assertFalse(r.onAllNodesWithContentDescription("Tambah template").fetchSemanticsNodes().any())
    }

    @Test fun laporanKeWargaTersaring() {
        kades("Laporan", "Warga · Perempuan")
        tunggu("Data warga")
    }

    @Test fun profilLaluKeluar() {
        kades()
        ketukIkon("Akun")
        ketuk("Keluar")
        tunggu("Masuk ke akun Anda")
    }

    @Test fun perangkatSemua() {
        kades("Perangkat")
        tunggu("Dedi Pratama"); tunggu("Nonaktif"); tunggu("KIOS-02"); tunggu("Belum diaktivasi"); tunggu("Online")
    }

    /**
     * A bare Pemuat never fetches, because its muat stays a no-op, so the test drives every state
     * by setting keadaan on the UI thread.
     */
    @Test fun kartuPerangkatMemuatKosongTiga() {
        val p = Pemuat<Perangkat>()
        r.runOnUiThread { r.activity.setContent { Column { PerangkatKartuContent(p) } } }
        tunggu("Memuat status…")
        r.runOnUiThread { p.keadaan = Muat.Ok(Perangkat()) }
        tunggu("Belum ada perangkat.")
        // Five accounts named Akun 0 to Akun 4: Akun 2 shows and Akun 3 does not, so the card
        // lists at most the first three.
        r.runOnUiThread { p.keadaan = Muat.Ok(Perangkat(akun = List(5) { Akun(nama = "Akun $it") })) }
        tunggu("Akun 2")
        assertFalse(ada("Akun 3"))
    }
}
