/*
 * Holds PDF helpers, a piece of account-photo state and one template detail screen. BerkasPdf
 * turns a PDF file into page bitmaps for on-screen display, or hands it to other apps as a content
 * URI for viewing or sharing. HasilPdf pairs such a file with whether it was also copied to
 * Downloads. FotoSaya keeps two values as Compose state that any composable can read.
 * LayarLihatTemplate loads a Template and renders a header, a visibility badge, a content card and
 * a caller-supplied action slot.
 */
package id.obnemex.mobile.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import id.obnemex.mobile.data.Api
import id.obnemex.mobile.data.Template
import java.io.File

/** PDF yang siap ditampilkan; [diDownload] = sudah tersalin ke folder Download. */
class HasilPdf(val berkas: File, val diDownload: Boolean)

/** Status & versi foto akun sendiri; versi baru mengubah URL foto (lihat urlFotoSaya). */
object FotoSaya {
    /**
     * Snapshot state, so composables that read it recompose when it is set.
     */
    var punya by mutableStateOf(false)
    /**
     * Stays null until some code assigns a version string.
     */
    var versi by mutableStateOf<String?>(null)
}

/** Render, buka dan bagikan berkas PDF (lewat FileProvider "id.obnemex.mobile.berkas"). */
object BerkasPdf {
    /** Tiap halaman dirender ke bitmap berlatar putih selebar [lebar] piksel. */
    fun halaman(file: File, lebar: Int): List<Bitmap> =
        PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { r ->
            List(r.pageCount) { i ->
                r.openPage(i).use { h ->
                    val bmp = Bitmap.createBitmap(lebar, lebar * h.height / maxOf(1, h.width), Bitmap.Config.ARGB_8888)
                    // The height above keeps the page's aspect ratio: lebar 1080 on a 612×792 page
                    // gives 1080*792/612 = 1397 px, and maxOf(1, width) avoids dividing by zero.
                    // New bitmaps are transparent, so filling white first keeps pages without
                    // their own background readable.
                    bmp.eraseColor(android.graphics.Color.WHITE)
                    // PdfRenderer allows only one open page at a time, so rendering finishes
                    // inside this use block and the page is closed before the next openPage. A
                    // null clip and transform scale the page over the whole bitmap.
                    h.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    // Closing the page does not affect the returned bitmap; closing the renderer
                    // afterwards also closes the file descriptor it was given.
                    bmp
                }
            }
        }

    /**
     * Both buka and bagikan share this content URI. getUriForFile throws if the authority matches
     * no FileProvider of the app or the file lies outside its configured paths. The read-grant
     * flag lets the receiving app open the file, and startActivity throws when no app handles the
     * Intent.
     */
    private fun uri(ctx: Context, file: File) = FileProvider.getUriForFile(ctx, "id.obnemex.mobile.berkas", file)

    /** Buka di aplikasi pembaca PDF. */
    fun buka(ctx: Context, file: File) = ctx.startActivity(
        Intent(Intent.ACTION_VIEW).setDataAndType(uri(ctx, file), "application/pdf")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))

    /** Bagikan lewat pemilih aplikasi. */
    fun bagikan(ctx: Context, file: File) = ctx.startActivity(Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uri(ctx, file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Bagikan PDF"))
}

/**
 * Perincian satu template: jenis, status di kios, isi; [aksi] = tombol peran di bawahnya
 * (dengan fungsi muat ulang). Kosongkan [aksi] untuk tampilan baca saja.
 */
@Composable
fun LayarLihatTemplate(id: Int, segar: Int, aksi: @Composable ColumnScope.(Template, () -> Unit) -> Unit) {
    // segar plays no other role here than sitting in the key array next to id; the request path
    // uses only id.
    val p = rememberPemuat(arrayOf(id, segar)) { Api.ambil<Template>("template/$id") }
    // Back goes through the activity's back dispatcher rather than a NavHostController; with no
    // dispatcher owner in the composition the button does nothing.
    val balik = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    // The header sits inside the scrolling column, so it scrolls away with the content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        KepalaHalaman(
            judul = p.data?.namaTemplate ?: "Template",
            sub = p.data?.jenisSurat,
            navigasi = { TombolKembali { balik?.onBackPressed() } },
        )
        TampilMuat(p) { t ->
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // aktif picks between the green "Tampil di kios" badge and the red "Disembunyikan"
                // one.
                if (t.aktif) Lencana("Tampil di kios", Warna.hijau, Warna.hijau50)
                else Lencana("Disembunyikan", Warna.merah, Warna.merah50)
                Kartu(Modifier.fillMaxWidth()) {
                    Text(t.jenisSurat, style = MaterialTheme.typography.titleSmall)
                    Text(t.isi, style = MaterialTheme.typography.bodyMedium)
                }
                // aksi receives the loaded template and a lambda calling p.tarikSegar(); an empty
                // aksi leaves the screen without buttons.
                aksi(t) { p.tarikSegar() }
            }
        }
    }
}
