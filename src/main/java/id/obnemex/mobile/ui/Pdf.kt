/*
 * Shows a generated PDF as a scrolling list of rendered page images, under a header with buttons
 * to open or share the file. A LaunchedEffect keyed to hasil.berkas renders the pages into a
 * remembered state that starts as null. The body then picks a loading, empty or list view from
 * that state. Failures from rendering, opening or sharing are caught with runCatching, and
 * failures to open or share are reported through the pesan callback.
 */
package id.obnemex.mobile.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Layar pratinjau PDF yang sudah dibuat: halaman hasil render
 * [BerkasPdf.halaman] ditampilkan berurutan, dengan tombol Buka & Bagikan.
 */
@Composable
fun LayarPdf(hasil: HasilPdf, judul: String, onTutup: () -> Unit) {
    val ctx = LocalContext.current
    // pesan is called with a message string when opening or sharing the file fails.
    val pesan = LocalPesan.current

    // Render halaman sekali per berkas; bila gagal, daftar kosong.
    var halaman by remember(hasil.berkas) { mutableStateOf<List<Bitmap>?>(null) }
    // Both remember and the effect are keyed on hasil.berkas, so a new file resets the state to
    // null and shows the loading view again until its render finishes. Changing the key also
    // cancels a render still running for the old file.
    LaunchedEffect(hasil.berkas) {
        halaman = runCatching { BerkasPdf.halaman(hasil.berkas, 1240) }.getOrElse { emptyList() }
    }

    Column(Modifier.fillMaxSize().background(Warna.gradasiLatar)) {
        // The subtitle text depends only on hasil.diDownload.
        KepalaHalaman(
            judul = judul,
            sub = if (hasil.diDownload) "Tersimpan di Download/OBNEMEX" else "Berkas PDF siap dibagikan",
            navigasi = { TombolKembali(onTutup) },
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Each button wraps its action in runCatching, so any exception becomes a message
                // instead of propagating. The two weight(1f) modifiers split the row width
                // equally.
                TombolKedua("Buka", { runCatching { BerkasPdf.buka(ctx, hasil.berkas) }
                    .onFailure { pesan("Tidak ada aplikasi pembaca PDF di HP ini.") } },
                    Modifier.weight(1f), Icons.Rounded.OpenInNew)
                TombolKedua("Bagikan", { runCatching { BerkasPdf.bagikan(ctx, hasil.berkas) }
                    .onFailure { pesan("Tidak bisa membagikan berkas.") } },
                    Modifier.weight(1f), Icons.Rounded.Share)
            }
        }

        // The delegated state is copied into a local val so that the null and empty checks below
        // can smart-cast it to a list.
        val hs = halaman
        when {
            // A null value means rendering has not finished, while an empty list means rendering
            // failed or returned no pages.
            hs == null -> Memuat("Menyiapkan pratinjau PDF…")
            hs.isEmpty() -> Kosong(
                Icons.Rounded.PictureAsPdf, "Pratinjau tidak tersedia",
                "Tekan Buka untuk melihat PDF di aplikasi pembaca.")
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(18.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                itemsIndexed(hs) { i, bitmap ->
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // i is zero-based, so the first bitmap is labelled HALAMAN 1.
                        Text("HALAMAN ${i + 1}", color = Warna.ungu, fontSize = 11.5.sp,
                            fontWeight = FontWeight.SemiBold, letterSpacing = 1.5.sp)
                        // The corner radius and shadow elevation are both multiplied by
                        // skalaUkuran. The same shape is used for the shadow and the clip so their
                        // outlines match.
                        val bentuk = RoundedCornerShape((Radius.sm * skalaUkuran).dp)
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = "Halaman ${i + 1}",
                            modifier = Modifier
                                .fillMaxWidth()
                                .shadow((Elevasi.md * skalaUkuran).dp, bentuk)
                                .clip(bentuk)
                                .background(Color.White),
                        )
                    }
                }
                // This trailing spacer adds to the 18.dp bottom content padding after the last
                // page.
                item { Spacer(Modifier.height(6.dp)) }
            }
        }
    }
}
