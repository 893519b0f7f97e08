package id.obnemex.mobile.pusat

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Article
import androidx.compose.material.icons.rounded.Assessment
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Nfc
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import id.obnemex.mobile.BuildConfig
import id.obnemex.mobile.data.Api
import id.obnemex.mobile.data.Audit
import id.obnemex.mobile.data.Beranda
import id.obnemex.mobile.data.Desa
import id.obnemex.mobile.data.Dibuat
import id.obnemex.mobile.data.Penduduk
import id.obnemex.mobile.data.Pengguna
import id.obnemex.mobile.data.Sesi
import id.obnemex.mobile.nfc.NfcHub
import id.obnemex.mobile.sekdes.LayarAkun
import id.obnemex.mobile.sekdes.Ringkas
import id.obnemex.mobile.sekdes.RingkasWarga
import id.obnemex.mobile.sekdes.TombolAkun
import id.obnemex.mobile.sekdes.WargaDetailLayar
import id.obnemex.mobile.sekdes.pindahTab
import id.obnemex.mobile.ui.ArahWarga
import id.obnemex.mobile.ui.DialogServer
import id.obnemex.mobile.ui.FieldTeks
import id.obnemex.mobile.ui.FilterSurat
import id.obnemex.mobile.ui.FotoKtp
import id.obnemex.mobile.ui.ItemNav
import id.obnemex.mobile.ui.Kartu
import id.obnemex.mobile.ui.KepalaHalaman
import id.obnemex.mobile.ui.KepalaKartu
import id.obnemex.mobile.ui.Kosong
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
import id.obnemex.mobile.ui.salam
import id.obnemex.mobile.ui.tanggalPanjang
import id.obnemex.mobile.ui.unggahFotoWarga
import id.obnemex.mobile.ui.urlFoto
import id.obnemex.mobile.ui.waktuRelatif
import kotlinx.coroutines.CoroutineScope
import id.obnemex.mobile.ui.LayarMuat
import id.obnemex.mobile.ui.idRute

/** Isi di bawah kepala halaman; ruang bawah untuk NavBawah. */
private val Isi = Modifier.padding(18.dp, 18.dp, 18.dp, 96.dp)

/** Tombol lebar penuh yang menjalankan [blok] lewat [aksi]; [sukses] tampil bila berhasil. */
@Composable
internal fun Simpan(
    sukses: String, label: String = "Simpan", ikon: ImageVector = Icons.Rounded.Save, aktif: Boolean = true,
    blok: suspend () -> Unit,
) {
    val pesan = LocalPesan.current
    val lingkup = rememberCoroutineScope()
    val sibuk = remember { mutableStateOf(false) }
    TombolUtama(label, { lingkup.aksi(pesan, sibuk, sukses, blok) }, Modifier.fillMaxWidth(), ikon, sibuk.value, aktif)
}

/** Beranda Pusat: salam, hitungan surat & warga, grafik mingguan. */
@Composable
internal fun berandaScreen(
    pengguna: Pengguna, nav: NavHostController, keSurat: (FilterSurat) -> Unit, keWarga: (ArahWarga) -> Unit,
) {
    val p = rememberPemuat(arrayOf("beranda")) { Api.ambil<Beranda>("beranda") }
    LayarMuat(
        p, salam() + ", ${pengguna.nama.split(" ").first()}", tanggalPanjang() + (p.data?.desa?.let { " · $it" } ?: ""),
        aksi = { TombolAkun(pengguna) { pindahTab(nav, "lainnya") } }, bawah = 96.dp,
    ) { b ->
        listOf(FilterSurat.Antrean to b.antrean, FilterSurat.Menunggu to b.menunggu,
            FilterSurat.Selesai to b.selesai).forEach { (f, n) -> Ringkas(f.label, "$n") { keSurat(f) } }
        RingkasWarga(b, keWarga)
        Kartu { BerandaPusatGrafikKartu(b)(this) }
    }
}

private val KOLOM_DESA = listOf("nama" to "Nama desa", "kecamatan" to "Kecamatan", "kabupaten" to "Kabupaten",
    "alamat" to "Alamat kantor", "kepala_desa" to "Kepala desa")

/** Profil desa (nama, wilayah, kepala desa) yang dicetak di surat; simpan menaikkan [segar]. */
@Composable
internal fun desaScreen(nav: NavHostController, keSurat: (FilterSurat) -> Unit, segar: MutableIntState) {
    val p = rememberPemuat(arrayOf<Any>("desa", segar.intValue)) {
        Api.ambil<Desa>("desa") to Api.ambil<Beranda>("beranda")
    }
    LayarMuat(p, "Profil desa", segarkan = null, bawah = 96.dp) { (d, b) ->
        val f = remember(d) { d.run { mutableStateListOf(nama, kecamatan, kabupaten, alamat, kepalaDesa) } }
        Kartu(Modifier.fillMaxWidth(), onClick = { keSurat(FilterSurat.Semua) }) {
            KepalaKartu("Surat desa") { Icon(Icons.Rounded.Description, null) }
            Text("${b.antrean} antrean · ${b.menunggu} menunggu TTE · ${b.selesai} selesai",
                Modifier.padding(top = 10.dp), Warna.teks2)
        }
        KOLOM_DESA.forEachIndexed { i, (k, l) -> FieldTeks(f[i], { f[i] = it }, l, satuBaris = k != "alamat") }
        Simpan("Profil desa tersimpan") {
            Api.kirim<Desa>("desa", *KOLOM_DESA.mapIndexed { i, (k) -> k to f[i] }.toTypedArray())
            segar.intValue++
        }
    }
}

/** Jejak perubahan data (siapa, apa, kapan), terbaru di atas seperti dikirim server. */
@Composable
internal fun auditScreen() {
    val p = rememberPemuat(arrayOf("audit")) { Api.ambil<List<Audit>>("audit") }
    val b = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    Column(Modifier.fillMaxSize()) {
        KepalaHalaman("Audit", "Jejak perubahan data", { TombolKembali { b?.onBackPressed() } })
        TampilMuat(p) { daftar ->
            LazyColumn(contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (daftar.isEmpty()) item { Kosong(judul = "Belum ada catatan") }
                items(daftar) { a ->
                    Kartu(Modifier.fillMaxWidth(), padding = 14.dp) {
                        Text(a.aksi, style = MaterialTheme.typography.titleSmall)
                        Text("${a.siapa} · ${waktuRelatif(a.waktu)} · ${a.waktu}", color = Warna.redup,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/** Akun sendiri (dengan keluar) dan pintu ke layar Pusat di luar tab; ruang bawah untuk NavBawah. */
@Composable
internal fun lainnyaScreen(pengguna: Pengguna, nav: NavHostController, onKeluar: () -> Unit) =
    Box(Modifier.padding(bottom = 80.dp)) { LayarAkun(pengguna, onKeluar, {
        listOf(
            ItemNav("laporan", "Laporan", Icons.Rounded.Assessment),
            ItemNav("riwayat", "Riwayat surat", Icons.Rounded.Description),
            ItemNav("template", "Template", Icons.AutoMirrored.Rounded.Article),
            ItemNav("audit", "Audit", Icons.Rounded.History),
            ItemNav("pengaturan", "Pengaturan", Icons.Rounded.Settings),
        ).forEach { m ->
            Kartu(Modifier.fillMaxWidth(), 4.dp, padding = 14.dp, onClick = { nav.navigate(m.rute) }) {
                KepalaKartu(m.label) { Icon(m.ikon, null) }
            }
        }
    }) }

/** Alamat server (tes & simpan lewat DialogServer) dan versi aplikasi. */
@Composable
internal fun pengaturanScreen(nav: NavHostController) {
    var dialog by remember { mutableStateOf(false) }
    // Sesi.server bukan state: dibaca ulang tiap dialog dibuka/ditutup.
    val server = remember(dialog) { Sesi.server }
    Column(Modifier.fillMaxSize()) {
        KepalaHalaman("Pengaturan", navigasi = { TombolKembali { nav.popBackStack() } })
        Column(Isi, Arrangement.spacedBy(14.dp)) {
            Kartu(Modifier.fillMaxWidth()) {
                Text("Server: $server")
                TombolKedua("Ubah alamat server", { dialog = true }, Modifier.padding(top = 12.dp),
                    Icons.Rounded.Settings)
            }
            Text("Versi ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", color = Warna.redup)
        }
    }
    if (dialog) DialogServer { dialog = false }
}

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
        { DialogKartuNfcTombol(lingkup, w, pesan, onBerubah, onTutup, sibuk, uid, galat) },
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
    lingkup: CoroutineScope, sibuk: MutableState<Boolean>, galat: MutableState<String>, w: Penduduk,
    pesan: (String) -> Unit, onBerubah: () -> Unit, onTutup: () -> Unit, uid: String,
) {
    galat.value = ""
    lingkup.aksi({ galat.value = it }, sibuk) {
        Api.kirim<Penduduk>("penduduk/${w.id}/kartu", "uid" to uid); pesan("Kartu tersimpan"); onBerubah(); onTutup()
    }
}

/** Isi tombol simpan dialog kartu NFC ([DialogKartuNfcTombol]). */
val isiTombolSimpan: @Composable RowScope.() -> Unit = { Text("Simpan") }

private val KOLOM_WARGA = listOf("nik" to "NIK", "nama" to "Nama", "tempat_lahir" to "Tempat lahir",
    "tanggal_lahir" to "Tanggal lahir (tttt-bb-hh)", "alamat" to "Alamat", "pekerjaan" to "Pekerjaan")

/** Form tambah (id 0) atau ubah data warga; kolom wajib diperiksa server. */
@Composable
internal fun formScreen(nav: NavHostController, segar: MutableIntState) {
    val id = idWarga(nav)
    val p = rememberPemuat(arrayOf(id)) { if (id == 0) Penduduk() else Api.ambil<Penduduk>("penduduk/$id") }
    val judul = if (id == 0) "Tambah warga" else "Ubah data warga"
    LayarMuat(p, judul, navigasi = { TombolKembali { nav.popBackStack() } }, segarkan = null, bawah = 18.dp) { w ->
        val f = remember(w) { w.run { mutableStateListOf(nik, nama, tempatLahir, tanggalLahir, alamat, pekerjaan) } }
        var jk by remember(w) { mutableStateOf(w.jk) }
        KOLOM_WARGA.forEachIndexed { i, (k, l) ->
            if (i == 2) Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                listOf("L" to "Laki-laki", "P" to "Perempuan").forEach { (v, t) ->
                    FilterChip(jk == v, { jk = v }, { Text(t) })
                }
            }
            FieldTeks(f[i], { f[i] = it }, l, satuBaris = k != "alamat")
        }
        Simpan("Data warga tersimpan") {
            // NIK dan nama dipangkas.
            Api.kirim<Dibuat>("penduduk/simpan", "id" to id, "jk" to jk,
                *KOLOM_WARGA.mapIndexed { i, (k) -> k to if (i < 2) f[i].trim() else f[i] }.toTypedArray())
            segar.intValue++
            nav.popBackStack()
        }
    }
}

/** Foto wajah warga: pilih dari galeri (dikompres), pratinjau 3:4, unggah. */
@Composable
internal fun wajahScreen(nav: NavHostController, segar: MutableIntState) {
    val id = idWarga(nav)
    val p = rememberPemuat(arrayOf(id)) { Api.ambil<Penduduk>("penduduk/$id") }
    var baru by remember { mutableStateOf<ByteArray?>(null) }
    val pilih = rememberPilihFoto { baru = it }
    LayarMuat(p, "Foto wajah", p.data?.nama, { TombolKembali { nav.popBackStack() } }, segarkan = null, bawah = 18.dp) { w ->
        val gambar = remember(baru) { baru?.let(::bitmapDari) }
        Box(Modifier.align(Alignment.CenterHorizontally)) {
            FotoKtp(w.nama, if (gambar == null) w.urlFoto else null, lebar = 180.dp)
            // Pratinjau foto baru di atas bingkai yang sama (3:4).
            if (gambar != null) Image(gambar, "Foto baru", Modifier.matchParentSize().clip(RoundedCornerShape(29.dp)),
                contentScale = ContentScale.Crop)
        }
        TombolKedua("Pilih foto", pilih, Modifier.fillMaxWidth(), Icons.Rounded.PhotoCamera)
        Simpan("Foto wajah tersimpan", "Unggah", Icons.Rounded.CloudUpload, baru != null) {
            unggahFotoWarga(id, baru ?: return@Simpan)
            segar.intValue++
            nav.popBackStack()
        }
    }
}
