package id.obnemex.mobile.pusat

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Nfc
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import id.obnemex.mobile.data.Api
import id.obnemex.mobile.data.Dibuat
import id.obnemex.mobile.data.Penduduk
import id.obnemex.mobile.nfc.NfcHub
import id.obnemex.mobile.sekdes.WargaDetailLayar
import id.obnemex.mobile.ui.FieldTeks
import id.obnemex.mobile.ui.FotoKtp
import id.obnemex.mobile.ui.KepalaHalaman
import id.obnemex.mobile.ui.LocalPesan
import id.obnemex.mobile.ui.TampilMuat
import id.obnemex.mobile.ui.TombolKedua
import id.obnemex.mobile.ui.TombolKembali
import id.obnemex.mobile.ui.TombolUtama
import id.obnemex.mobile.ui.Warna
import id.obnemex.mobile.ui.aksi
import id.obnemex.mobile.ui.bitmapDari
import id.obnemex.mobile.ui.rememberPemuat
import id.obnemex.mobile.ui.rememberPilihFoto
import id.obnemex.mobile.ui.unggahFotoWarga
import id.obnemex.mobile.ui.urlFoto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.plus

private val Isi = Modifier.padding(18.dp)
private val Jarak = Arrangement.spacedBy(14.dp)


/** Id warga dari argumen rute "{id}" (0 = warga baru), dibaca sekali. */
@Composable
private fun idWarga(nav: NavHostController) = remember { nav.currentBackStackEntry?.idRute ?: 0 }

/** Perincian warga untuk Pusat: ubah data, foto wajah, kartu NFC. */
@Composable
internal fun pendudukDetailScreen(nav: NavHostController, segar: MutableIntState) =
    WargaDetailLayar(nav) { w, segarkan ->
        var dialog by remember { mutableStateOf(false) }
        val lebar = Modifier.fillMaxWidth()
        TombolUtama("Ubah data", { nav.navigate("form/${w.id}") }, lebar, Icons.Rounded.Edit)
        TombolKedua("Foto wajah", { nav.navigate("wajah/${w.id}") }, lebar, Icons.Rounded.PhotoCamera)
        TombolKedua("Kartu NFC", { dialog = true }, lebar, Icons.Rounded.Nfc)
        if (dialog) DialogKartuNfc(w, { dialog = false }) { segarkan(); segar.intValue++ }
    }

/** Dialog kartu NFC: UID dibaca lewat [NfcHub] selama terbuka, atau diketik. */
@Composable
private fun DialogKartuNfc(w: Penduduk, onTutup: () -> Unit, onBerubah: () -> Unit) {
    val lingkup = rememberCoroutineScope()
    val pesan = LocalPesan.current
    val sibuk = remember { mutableStateOf(false) }
    val uid = remember { mutableStateOf(w.kartuUid.orEmpty()) }
    val galat = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { NfcHub.uid.collect { uid.value = it; galat.value = "" } }
    AlertDialog(
        onTutup,
        confirmButton = { DialogKartuNfcTombol(lingkup, w, pesan, onBerubah, onTutup, sibuk, uid, galat) },
        dismissButton = { TextButton(onTutup) { Text("Batal") } },
        title = { Text("Kartu NFC") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Tempelkan kartu ke HP, atau ketik UID-nya.")
                FieldTeks(uid.value, { uid.value = it.trim() }, "UID kartu")
                if (galat.value.isNotEmpty()) Text(galat.value, color = Warna.merah)
            }
        },
    )
}

/** Menyimpan UID kartu warga [w]; penolakan server tampil di dialog lewat [galat]. */
fun dialogKartuNfcSimpan(
    lingkup: CoroutineScope,
    sibuk: MutableState<Boolean>,
    galat: MutableState<String>,
    w: Penduduk,
    pesan: (String) -> Unit,
    onBerubah: () -> Unit,
    onTutup: () -> Unit,
    uid: String,
) {
    galat.value = ""
    lingkup.aksi({ galat.value = it }, sibuk) {
        Api.kirim<Penduduk>("penduduk/${w.id}/kartu", "uid" to uid)
        pesan("Kartu tersimpan")
        onBerubah()
        onTutup()
    }
}

/** Isi tombol simpan dialog kartu NFC ([DialogKartuNfcTombol]). */
object ComposableSingletonsPusatPendudukKt {
    val lambda_1: @Composable RowScope.() -> Unit = { Text("Simpan") }
}

/** Form tambah (id 0) atau ubah data warga; kolom wajib diperiksa server. */
@Composable
internal fun formScreen(nav: NavHostController, segar: MutableIntState) {
    val id = idWarga(nav)
    val p = rememberPemuat(arrayOf(id)) { if (id == 0) Penduduk() else Api.ambil<Penduduk>("penduduk/$id") }
    val lingkup = rememberCoroutineScope()
    val pesan = LocalPesan.current
    val sibuk = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        KepalaHalaman(
            if (id == 0) "Tambah warga" else "Ubah data warga",
            navigasi = { TombolKembali { nav.popBackStack() } },
        )
        TampilMuat(p) { awal ->
            var f by remember(awal) { mutableStateOf(awal) }
            Column(Isi, Jarak) {
                FieldTeks(f.nik, { f = f.copy(nik = it) }, "NIK")
                FieldTeks(f.nama, { f = f.copy(nama = it) }, "Nama")
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    listOf("L" to "Laki-laki", "P" to "Perempuan").forEach { (k, label) ->
                        FilterChip(f.jk == k, { f = f.copy(jk = k) }, { Text(label) })
                    }
                }
                FieldTeks(f.tempatLahir, { f = f.copy(tempatLahir = it) }, "Tempat lahir")
                FieldTeks(f.tanggalLahir, { f = f.copy(tanggalLahir = it) }, "Tanggal lahir (tttt-bb-hh)")
                FieldTeks(f.alamat, { f = f.copy(alamat = it) }, "Alamat", satuBaris = false)
                FieldTeks(f.pekerjaan, { f = f.copy(pekerjaan = it) }, "Pekerjaan")
                TombolUtama("Simpan", {
                    lingkup.aksi(pesan, sibuk, sukses = "Data warga tersimpan") {
                        Api.kirim<Dibuat>(
                            "penduduk/simpan", "id" to id, "nik" to f.nik.trim(), "nama" to f.nama.trim(),
                            "jk" to f.jk, "tempat_lahir" to f.tempatLahir, "tanggal_lahir" to f.tanggalLahir,
                            "alamat" to f.alamat, "pekerjaan" to f.pekerjaan,
                        )
                        segar.intValue++
                        nav.popBackStack()
                    }
                }, Modifier.fillMaxWidth(), Icons.Rounded.Save, sibuk.value)
            }
        }
    }
}

/** Foto wajah warga: pilih dari galeri (dikompres), pratinjau 3:4, unggah. */
@Composable
internal fun wajahScreen(nav: NavHostController, segar: MutableIntState) {
    val id = idWarga(nav)
    val p = rememberPemuat(arrayOf(id)) { Api.ambil<Penduduk>("penduduk/$id") }
    val lingkup = rememberCoroutineScope()
    val pesan = LocalPesan.current
    val sibuk = remember { mutableStateOf(false) }
    var baru by remember { mutableStateOf<ByteArray?>(null) }
    val pilih = rememberPilihFoto { baru = it }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        KepalaHalaman("Foto wajah", p.data?.nama, navigasi = { TombolKembali { nav.popBackStack() } })
        TampilMuat(p) { w ->
            Column(Isi.fillMaxWidth(), Jarak, Alignment.CenterHorizontally) {
                val gambar = remember(baru) { baru?.let(::bitmapDari) }
                Box {
                    FotoKtp(w.nama, if (gambar == null) w.urlFoto else null, lebar = 180.dp)
                    // Pratinjau foto baru di atas bingkai yang sama (3:4).
                    if (gambar != null) Image(
                        gambar, "Foto baru", Modifier.matchParentSize().clip(RoundedCornerShape(29.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
                TombolKedua("Pilih foto", pilih, Modifier.fillMaxWidth(), Icons.Rounded.PhotoCamera)
                TombolUtama("Unggah", {
                    val jpeg = baru ?: return@TombolUtama
                    lingkup.aksi(pesan, sibuk, sukses = "Foto wajah tersimpan") {
                        unggahFotoWarga(id, jpeg)
                        segar.intValue++
                        nav.popBackStack()
                    }
                }, Modifier.fillMaxWidth(), Icons.Rounded.CloudUpload, sibuk.value, aktif = baru != null)
            }
        }
    }
}
