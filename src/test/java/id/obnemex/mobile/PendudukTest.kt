/*
 * Tests residents in the pusat console: searching and details, adding a resident, uploading a face
 * photo, linking an NFC card, and shrinking photos before upload. tombol finds clickable nodes by
 * text and scrolls to them first, because the form buttons may be off screen. Photo tests write
 * blank JPEGs with the size they need and hand one to the app as the picker's result.
 */
package id.obnemex.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import id.obnemex.mobile.data.Api
import id.obnemex.mobile.data.Penduduk
import id.obnemex.mobile.nfc.NfcHub
import id.obnemex.mobile.ui.siapkanFoto
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.GraphicsMode.Mode.NATIVE

/** Warga di konsol Pusat: daftar, detail, form, foto wajah, kartu NFC. */
class PendudukTest : Uji() {
    /**
     * Waits up to 10 seconds for a clickable node with the text, then scrolls to the first match
     * and clicks it.
     */
    private fun tombol(teks: String) = r.onAllNodes(hasText(teks) and hasClickAction()).run {
        r.waitUntil(10_000) { fetchSemanticsNodes().isNotEmpty() }
        onFirst().performScrollTo().performClick()
    }

    private fun daftar() { masuk("pusat"); ketuk("Penduduk") }

    /**
     * Opens the second resident's details by searching, and stops only once the edit action is
     * shown.
     */
    private fun bukaSiti() { daftar(); ketik("Cari nama atau NIK", "siti"); ketuk("Siti Aminah"); tunggu("Ubah data") }

    /**
     * Writes a blank bitmap of the given size as a JPEG at quality 90 in the cache directory, and
     * returns its file Uri.
     */
    private fun jpeg(w: Int, h: Int): Uri = File(r.activity.cacheDir, "${w}x$h.jpg").also { f ->
        f.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }.let(Uri::fromFile)

    @Test fun cariDanDetail() {
        daftar(); tunggu("Ahmad Fauzi")
        ketik("Cari nama atau NIK", "siti")
        // The search must hide residents that do not match and keep the one that does.
        r.waitUntil(10_000) { !ada("Ahmad Fauzi") && ada("Siti Aminah") }
        ketuk("Siti Aminah"); tunggu("NIK 3206015507900002"); tunggu("Pedagang")
    }

    @Test fun tambahWarga() {
        daftar(); ketukIkon("Tambah warga"); tunggu("Tempat lahir")
        // Saving with no NIK and no name must show the required-fields message.
        tombol("Simpan"); tunggu("NIK dan nama wajib diisi.")
        ketik("NIK", "3206010101010009"); ketik("Nama", "Budi Baru"); tombol("Simpan")
        tunggu("Data warga tersimpan")
        r.waitUntil(10_000) { ada("Ahmad Fauzi") && ada("Budi Baru") }
    }

    /**
     * Native graphics mode lets Robolectric really encode and decode the bitmaps.
     */
    @GraphicsMode(NATIVE)
    @Test fun fotoWajah() {
        bukaSiti(); tombol("Foto wajah"); tombol("Pilih foto"); r.waitForIdle()
        val a = shadowOf(r.activity)
        // Answers the activity the picker started for a result with a 1200×1600 JPEG, as if the
        // user had chosen it.
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(jpeg(1200, 1600)))
        r.waitUntil(10_000) { r.onAllNodesWithContentDescription("Foto baru").fetchSemanticsNodes().isNotEmpty() }
        tombol("Unggah"); tunggu("Foto wajah tersimpan")
        // The server must now report a photo for resident 2.
        assertTrue(runBlocking { Api.ambil<Penduduk>("penduduk/2") }.punyaFoto)
    }

    /**
     * The first card UID already belongs to another resident and must be rejected; the second one
     * must be saved and then shown on the details page.
     */
    @Test fun kartuNfc() {
        bukaSiti(); tombol("Kartu NFC"); tunggu("UID kartu"); r.waitForIdle()
        NfcHub.terima(byteArrayOf(4, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte()))
        tunggu("04A1B2C3"); ketuk("Simpan"); tunggu("Kartu ini sudah dipakai oleh Ahmad Fauzi.")
        NfcHub.terima(byteArrayOf(4, 0x11, 0x22, 0x33))
        tunggu("04112233"); ketuk("Simpan"); tunggu("Kartu tersimpan")
        r.waitUntil(10_000) { !ada("UID kartu") && ada("04112233") }
    }

    @GraphicsMode(NATIVE)
    @Test fun fotoDiperkecilKe900() {
        // Runs siapkanFoto on a generated JPEG and decodes the bytes it returns to read their
        // width and height.
        fun ukuran(w: Int, h: Int) = runBlocking { siapkanFoto(r.activity, jpeg(w, h)) }
            .let { BitmapFactory.decodeByteArray(it, 0, it.size) }.run { width to height }
        // 2000×1000 comes back as 900×450, keeping its 2:1 ratio, while 600×400 is returned at its
        // own size.
        assertEquals(900 to 450, ukuran(2000, 1000))
        assertEquals(600 to 400, ukuran(600, 400))
    }
}
