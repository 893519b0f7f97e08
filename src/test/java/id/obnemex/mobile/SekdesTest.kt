/*
 * Compose UI tests, run under Robolectric through the Uji base, that log in as the account
 * "sekdes" and walk through the app's screens. Each test begins with sekdes(), which logs in,
 * waits until the home screen has replaced the login screen, and then taps the given labels in
 * order. Calls through buat and direct Api calls change the stub server's state behind the UI, so
 * refreshes, reloads and server errors can be checked from the screen. Every wait uses waitUntil
 * with a 10-second limit, so a text that never appears fails the test by timeout rather than by an
 * assertion.
 */
package id.obnemex.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.*
import id.obnemex.mobile.data.Api
import id.obnemex.mobile.data.ApiException
import id.obnemex.mobile.data.Dibuat
import id.obnemex.mobile.data.Pengguna
import id.obnemex.mobile.ui.FotoSaya
import id.obnemex.mobile.ui.tanggalPanjang
import id.obnemex.mobile.ui.urlFotoSaya
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

class SekdesTest : Uji() {
    /**
     * Labels are tapped only after hanya sees "Surat 7 hari" present and "Selamat datang" gone,
     * which means the screen has switched after login.
     */
    private fun sekdes(vararg t: String) { masuk("sekdes"); hanya("Surat 7 hari", "Selamat datang"); t.forEach(::ketuk) }
    /**
     * ada matches by substring, so the absent text also rules out any longer text that contains
     * it; hanya("Siti Aminah", "Ahmad") fails while "Ahmad Fauzi" is still listed.
     */
    private fun hanya(ya: String, tidak: String) = r.waitUntil(10_000) { ada(ya) && !ada(tidak) }
    /**
     * Both hasText matchers apply to the same node, so a label and a count shown apart on screen
     * do not satisfy the wait; they must sit in one merged node, such as a card.
     */
    private fun angka(j: String, n: String) = r.waitUntil(10_000) { r.onAllNodes(hasText(j) and hasText(n)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Posts straight to the server through Api.kirim, blocking the test thread, so the UI sees the
     * change only after its next load.
     */
    private fun buat(rute: String, vararg isi: Pair<String, Any?>) = runBlocking { Api.kirim<Dibuat>(rute, *isi) }

    // Salam, tanggal, desa, tarik-segar; Arahan ke Surat (sekali saja) dan Warga.
    @Test fun beranda() {
        sekdes(); tunggu(", Sari"); tunggu(tanggalPanjang() + " · Sukamaju"); angka("TTE", "1")
        // The stub stores every new letter with status "selesai", so after swipeDown triggers a
        // refresh the Selesai count must read 3.
        buat("surat", "penduduk_id" to 1, "template_id" to 1); r.onRoot().performTouchInput { swipeDown() }; angka("Selesai", "3")
        ketuk("Menunggu TTE"); hanya("Joko Susilo", "Ahmad")
        ketuk("Beranda"); ketuk("Surat"); tunggu("Ahmad Fauzi")
        // The entry may lie below the visible area, so it is scrolled into view before the click.
        ketuk("Beranda"); tunggu("Perempuan"); r.onNodeWithText("Perempuan").performScrollTo().performClick(); hanya("Siti Aminah", "Ahmad")
    }

    // lihat/{id}: tanpa pratinjau di Robolectric; Buka & Bagikan memulai intent.
    @Test fun suratPdf() {
        sekdes("Surat", "Surat Keterangan Usaha"); tunggu("Pratinjau tidak tersedia")
        // The shadow queues each started intent, and each nextStartedActivity read takes one off
        // the queue, so the Buka and Bagikan checks must stay in this order.
        val a = shadowOf(r.activity)
        ketuk("Buka"); assertEquals(Intent.ACTION_VIEW, a.nextStartedActivity.action)
        ketuk("Bagikan"); assertEquals(Intent.ACTION_CHOOSER, a.nextStartedActivity.action)
        // No letter with id 99 exists, so the download must end in ApiException and not in a file.
        assertThrows(ApiException::class.java) { runBlocking { Api.unduh("surat/pdf", arrayOf("id" to 99)) } }
    }

    // Sembunyikan/Tampilkan, Hapus lalu daftar dimuat ulang; galat server lewat aksi.
    @Test fun template() {
        sekdes("Template", "Domisili"); tunggu("Tampil di kios")
        ketuk("Sembunyikan"); tunggu("Disembunyikan"); ketuk("Tampilkan"); tunggu("Tampil di kios")
        // The second tap confirms the deletion dialog; the reloaded list must keep "Usaha" and
        // drop "Domisili".
        ketuk("Hapus template"); ketuk("Hapus"); hanya("Usaha", "Domisili")
        // Template 2 is deleted on the server while its detail is still open, so the next action
        // gets the stub's 404 message "… tidak ditemukan".
        ketuk("Usaha"); tunggu("Tampil di kios"); runBlocking { Api.hapus("template/2") }
        ketuk("Sembunyikan"); tunggu("tidak ditemukan")
    }

    // "+" -> editor: kosong ditolak, buat, lalu ubah.
    @Test fun editor() {
        // Saving the empty form must be rejected with the "wajib diisi" message before anything is
        // filled in.
        sekdes("Template"); ketukIkon("Tambah template"); ketuk("Simpan"); tunggu("wajib diisi")
        ketik("Nama template", "Pindah"); ketik("Jenis surat", "Surat Pindah"); ketik("Isi surat", "Nama: {nama}")
        ketuk("Simpan"); tunggu("Template tersimpan"); ketuk("Pindah"); ketuk("Ubah")
        // The editor must show the saved body text and no longer show the detail screen's "Tampil
        // di kios".
        hanya("Nama: {nama}", "Tampil di kios")
        ketik("Nama template", "Baru"); ketuk("Simpan"); hanya("Baru", "Nama template")
    }

    // 26 warga: gulir ke halaman terakhir; cari.
    @Test fun warga() {
        // Adds 21 residents, with NIKs "990" to "9920" and names A10 to A30, which sort ahead of
        // "Siti Aminah"; the stub pages by 20, so she ends up on the last page.
        sekdes(); repeat(21) { buat("penduduk/simpan", "nik" to "99$it", "nama" to "A${it + 10}") }
        ketuk("Warga"); tunggu("26 warga")
        // Each try swipes the list again, so further pages keep loading until "Siti Aminah"
        // appears or 10 seconds pass.
        r.waitUntil(10_000) { r.onNode(hasScrollToIndexAction()).performTouchInput { swipeUp() }; ada("Siti Aminah") }
        ketik("Cari nama atau NIK", "siti"); hanya("Siti Aminah", "A10")
    }

    // Jumlah; ketuk -> tab tersaring.
    @Test fun laporan() {
        sekdes("Laporan"); angka("Surat · Antrean", "2"); angka("Warga · Laki-laki", "3")
        ketuk("Surat · Antrean"); hanya("Rudi Hartono", "Ahmad")
        ketuk("Laporan"); ketuk("Warga · Laki-laki"); hanya("Joko Susilo", "Siti Aminah")
    }

    // Nama, peran, unggah foto (versi FotoSaya), Keluar.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun akun() {
        // Before any upload, urlFotoSaya must be null; tapping the "SW" avatar starts the image
        // picker activity.
        sekdes(); assertNull(Pengguna(1).urlFotoSaya); ketukIkon("Akun"); tunggu("Sari Wulandari"); tunggu("Sekretaris Desa"); ketuk("SW")
        val a = shadowOf(r.activity); val f = File("target/f.jpg")
        // The NATIVE graphics mode set on this test lets the 9×9 bitmap compress into real JPEG
        // bytes for upload.
        f.outputStream().use { Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Answers the pending picker request with a file URI, as a gallery would.
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        // The stub raises a photo version from none to "1" on the first upload, and FotoSaya.versi
        // must follow it.
        tunggu("Foto akun tersimpan"); assertEquals("1", FotoSaya.versi)
        // Logging out and back in checks that the photo flag and the versioned URL survive a new
        // session.
        ketuk("Keluar"); tunggu("Masuk ke akun Anda"); sekdes()
        assertTrue(FotoSaya.punya); assertTrue(Pengguna(1).urlFotoSaya!!.contains("&v=1"))
    }

    // Warga, template, mundur selangkah, cetak -> lihat/{id} dan daftar surat.
    @Test fun cetakManual() {
        sekdes("Cetak"); ketik("Cari nama atau NIK", "siti"); ketuk("Siti Aminah"); ketuk("Usaha"); tunggu("Langkah 3")
        // Stepping back from step 3 and choosing another template must reach step 3 again without
        // the loading text showing.
        ketukIkon("Kembali"); ketuk("Domisili"); hanya("Langkah 3", "Memuat")
        ketuk("Cetak & simpan"); tunggu("Berkas PDF siap")
        // The stub numbers letters "470/<id as four digits>/<year>", so "/0006/" shows that the
        // printed letter got id 6 and appears in the letter list.
        ketukIkon("Kembali"); ketukIkon("Kembali"); ketuk("Surat"); tunggu("/0006/")
    }
}
