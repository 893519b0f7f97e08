package id.obnemex.mobile.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.google.gson.reflect.TypeToken
import id.obnemex.mobile.data.Akun
import id.obnemex.mobile.data.Api
import id.obnemex.mobile.data.ApiException
import id.obnemex.mobile.data.HasilFoto
import id.obnemex.mobile.data.Penduduk
import id.obnemex.mobile.data.Pengguna
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max

// Pilih → kompres (≤900px, JPEG mutu 88) → unggah. Baca & kompres dilakukan di luar thread UI.
// Dipakai untuk foto akun dan foto warga.

private const val SISI_MAKS = 900
private const val MUTU_JPEG = 88

/** URL foto SEBUAH akun bila punya foto (kunci `v` membuat URL berubah tiap versi foto berganti). */
fun urlFotoAkun(id: Int, punya: Boolean, versi: String?): String? =
    if (!punya || id <= 0) null
    else Api.urlRute("akun/foto", mapOf("id" to id, "v" to versi))

/** URL foto akun ini bila ada (null = belum punya foto). */
val Akun.urlFoto: String? get() = urlFotoAkun(id, punyaFoto, fotoV)

/** URL foto akun sendiri, dengan status & versi foto dari [FotoSaya]. */
val Pengguna.urlFotoSaya: String? get() = urlFotoAkun(id, FotoSaya.punya, FotoSaya.versi)

/** URL foto warga bila ada. */
val Penduduk.urlFoto: String? get() =
    if (!punyaFoto) null else Api.urlRute("penduduk/foto", mapOf("id" to id, "v" to fotoV))

/** Gambar remote dengan header gambar dari [Api] + crossfade. */
@Composable
fun GambarServer(url: String, modifier: Modifier = Modifier, deskripsi: String? = null, skala: ContentScale = ContentScale.Crop) {
    val ctx = LocalContext.current
    // Keyed on url, so the request and its headers are rebuilt when the photo version changes the
    // URL.
    val req = remember(url) {
        ImageRequest.Builder(ctx).data(url).crossfade(250)
            .apply { Api.headerGambar().forEach { (k, v) -> addHeader(k, v) } }
            .build()
    }
    AsyncImage(model = req, contentDescription = deskripsi, modifier = modifier, contentScale = skala)
}

/**
 * Lapis foto di atas inisial dalam sebuah Box. Saat [url] null tak merender apa-apa,
 * sehingga inisial di bawahnya yang tampil; bila ada, foto menutupi inisial.
 */
@Composable
fun BoxScope.LapisFoto(url: String?) {
    if (url != null) GambarServer(url, Modifier.matchParentSize())
}

/**
 * Foto berbingkai rasio 3:4 (tinggi = 4/3 lebar), bukan avatar bulat: inisial dengan
 * foto berlapis di atasnya ([LapisFoto]). [bingkai] = warna garis tepi.
 */
@Composable
fun FotoKtp(
    nama: String?,
    url: String?,
    lebar: Dp = 84.dp,
    bingkai: Color = Color.White,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier
            .size(lebar, lebar * 4 / 3)
            .clip(RoundedCornerShape(lebar * 0.16f))
            .background(Brush.linearGradient(listOf(Warna.biru100, Warna.biru50)))
            .border(2.5.dp, bingkai, RoundedCornerShape(lebar * 0.16f)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            inisial(nama), color = Warna.biru, fontWeight = FontWeight.ExtraBold,
            fontSize = (lebar.value * 0.3f).sp, fontFamily = jakarta,
        )
        // Declared after the initials so the photo is drawn on top of them.
        LapisFoto(url)
    }
}

/** Baca → kompres → byte JPEG siap diunggah. */
suspend fun siapkanFoto(ctx: Context, uri: Uri): ByteArray = withContext(Dispatchers.IO) {
    val bmp = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(ctx.contentResolver, uri)) { dec, info, _ ->
                dec.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                val s = max(info.size.width, info.size.height)
                // Subsampling applies only when the longest side exceeds twice SISI_MAKS (1800
                // px); integer division picks the factor, e.g. 4000 px gives 4 and decodes to
                // about 1000 px, which the scaling below trims to 900.
                if (s > SISI_MAKS * 2) dec.setTargetSampleSize(s / SISI_MAKS)
            }
        } else {
            // Before API 28 every image is halved regardless of size, so a 600 px photo decodes at
            // about 300 px and is never enlarged again.
            val opt = BitmapFactory.Options().apply { inSampleSize = 2 }
            ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opt) }
        }
    }.getOrNull() ?: throw ApiException("Foto tidak dapat dibuka. Pilih foto lain.")
    val final = run {
        // Images already at most 900 px on the longest side are compressed as they are.
        val s = max(bmp.width, bmp.height)
        if (s > SISI_MAKS) {
            // Example: 3000×2000 decodes with sample size 3 to about 1000×667; k = 0.9 gives
            // 900×600. The longest side always ends at 900 and the aspect ratio is kept.
            val k = SISI_MAKS / s.toFloat()
            // toInt truncates, so the shorter side can lose up to one pixel.
            Bitmap.createScaledBitmap(bmp, (bmp.width * k).toInt(), (bmp.height * k).toInt(), true)
        } else bmp
    }
    ByteArrayOutputStream().use { out ->
        final.compress(Bitmap.CompressFormat.JPEG, MUTU_JPEG, out)
        out.toByteArray()
    }
}

/** Pratinjau foto hasil kompres (sebelum diunggah) sebagai ImageBitmap; null bila gagal didekode. */
fun bitmapDari(b: ByteArray): ImageBitmap? =
    runCatching { BitmapFactory.decodeByteArray(b, 0, b.size)?.asImageBitmap() }.getOrNull()

/**
 * Pemilih foto galeri: mengembalikan fungsi yang membuka galeri, lalu menyiapkan
 * byte foto dan mengirimnya lewat [onSiap].
 */
@Composable
fun rememberPilihFoto(onSiap: suspend (ByteArray) -> Unit): () -> Unit {
    val ctx = LocalContext.current
    val lingkup = rememberCoroutineScope()
    val pesan = LocalPesan.current
    val peluncur = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) lingkup.aksi(pesan) { onSiap(siapkanFoto(ctx, uri)) }
    }
    // Lambda stabil (remember pada peluncur) agar tidak dibuat ulang tiap komposisi.
    return remember(peluncur) { { peluncur.launch("image/*") } }
}

// ===================  Unggah foto (akun & warga)  ===================

/** Unggah foto akun (multipart). */
suspend fun unggahFotoAkun(id: Int, jpeg: ByteArray): HasilFoto =
    Api.unggah("akun/foto/simpan", mapOf("id" to id.toString()), "foto", "foto.jpg", jpeg,
        "image/jpeg", object : TypeToken<HasilFoto>() {}.type)

/** Unggah foto warga (multipart). */
suspend fun unggahFotoWarga(id: Int, jpeg: ByteArray): HasilFoto =
    Api.unggah("penduduk/foto/simpan", mapOf("id" to id.toString()), "foto", "foto.jpg",
        jpeg, "image/jpeg", object : TypeToken<HasilFoto>() {}.type)

/**
 * Pemilih foto bulat: foto lama/inisial atau pratinjau foto baru yang belum diunggah,
 * dengan lencana kamera dan petunjuk. [baru] = byte JPEG hasil kompres (null = belum
 * memilih); pratinjaunya didekode sekali per [baru] lewat remember.
 */
@Composable
fun PilihFotoBulat(
    nama: String,
    urlLama: String?,
    baru: ByteArray?,
    ukuran: Dp = 84.dp,
    onPilih: () -> Unit,
) {
    // Decoding happens only when baru changes; a byte array that fails to decode falls back to the
    // old photo or initials.
    val gambarBaru = remember(baru) { baru?.let { bitmapDari(it) } }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The extra 6 dp lets the camera badge at the bottom-right corner extend past the circle.
        Box(
            tekan(Modifier.size(ukuran + 6.dp), onPilih),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(Modifier.size(ukuran).align(Alignment.TopStart).clip(CircleShape), contentAlignment = Alignment.TopStart) {
                if (gambarBaru != null) Image(gambarBaru, null, Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop)
                else Avatar(nama.ifBlank { "?" }, ukuran, urlLama)
            }
            Box(Modifier.align(Alignment.BottomEnd).size(30.dp).clip(CircleShape)
                .background(Brush.linearGradient(listOf(Warna.biru, Warna.sian)))
                .border(2.5.dp, Color.White, CircleShape), contentAlignment = Alignment.Center) {
                Icon(Icons.Rounded.PhotoCamera, "Pilih foto", Modifier.size(15.dp), tint = Color.White)
            }
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            // "Ganti foto" appears when either a new preview or an existing photo is present.
            Text(if (gambarBaru != null || urlLama != null) "Ganti foto" else "Pasang foto",
                style = MaterialTheme.typography.titleSmall)
            Text("Ketuk foto untuk memilih dari galeri. Wajah terlihat jelas.",
                color = Warna.redup, style = MaterialTheme.typography.bodySmall)
        }
    }
}
