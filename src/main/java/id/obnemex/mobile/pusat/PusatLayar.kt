package id.obnemex.mobile.pusat

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Article
import androidx.compose.material.icons.rounded.Assessment
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import id.obnemex.mobile.BuildConfig
import id.obnemex.mobile.data.Api
import id.obnemex.mobile.data.Audit
import id.obnemex.mobile.data.Beranda
import id.obnemex.mobile.data.Desa
import id.obnemex.mobile.data.Pengguna
import id.obnemex.mobile.data.Sesi
import id.obnemex.mobile.sekdes.LayarAkun
import id.obnemex.mobile.sekdes.Ringkas
import id.obnemex.mobile.sekdes.RingkasWarga
import id.obnemex.mobile.sekdes.TombolAkun
import id.obnemex.mobile.sekdes.pindahTab
import id.obnemex.mobile.ui.ArahWarga
import id.obnemex.mobile.ui.DialogServer
import id.obnemex.mobile.ui.FieldTeks
import id.obnemex.mobile.ui.FilterSurat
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
import id.obnemex.mobile.ui.SegarTarik
import id.obnemex.mobile.ui.aksi
import id.obnemex.mobile.ui.rememberPemuat
import id.obnemex.mobile.ui.salam
import id.obnemex.mobile.ui.tanggalPanjang
import id.obnemex.mobile.ui.waktuRelatif

/** Argumen "{id}" rute ini sebagai Int (0 bila tak ada). */
internal val NavBackStackEntry.idRute get() = arguments?.getString("id")?.toIntOrNull() ?: 0

/** Isi di bawah kepala halaman; ruang bawah untuk NavBawah. */
private val Isi = Modifier.padding(18.dp, 18.dp, 18.dp, 96.dp)

/** Tombol kembali lewat dispatcher aktivitas (layar tanpa nav). */
@Composable
private fun Kembali() {
    val b = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    TombolKembali { b?.onBackPressed() }
}

/** Beranda Pusat: salam, hitungan surat & warga, grafik mingguan. */
@Composable
internal fun berandaScreen(
    pengguna: Pengguna,
    nav: NavHostController,
    keSurat: (FilterSurat) -> Unit,
    keWarga: (ArahWarga) -> Unit,
) {
    val p = rememberPemuat(arrayOf("beranda")) { Api.ambil<Beranda>("beranda") }
    SegarTarik(p.tarik, { p.tarikSegar() }) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            KepalaHalaman(
                salam() + ", ${pengguna.nama.split(" ").first()}",
                tanggalPanjang() + (p.data?.desa?.let { " · $it" } ?: ""),
                aksi = { TombolAkun(pengguna) { pindahTab(nav, "lainnya") } },
            )
            TampilMuat(p) { b ->
                Column(Isi, Arrangement.spacedBy(14.dp)) {
                    Ringkas("Antrean", "${b.antrean}") { keSurat(FilterSurat.Antrean) }
                    Ringkas("Menunggu TTE", "${b.menunggu}") { keSurat(FilterSurat.Menunggu) }
                    Ringkas("Selesai", "${b.selesai}") { keSurat(FilterSurat.Selesai) }
                    RingkasWarga(b, keWarga)
                    Kartu(Modifier.fillMaxWidth()) { BerandaPusatGrafikKartu(b)(this) }
                }
            }
        }
    }
}

/** Profil desa (nama, wilayah, kepala desa) yang dicetak di surat; simpan menaikkan [segar]. */
@Composable
internal fun desaScreen(nav: NavHostController, keSurat: (FilterSurat) -> Unit, segar: MutableIntState) {
    val p = rememberPemuat(arrayOf<Any>("desa", segar.intValue)) {
        Api.ambil<Desa>("desa") to Api.ambil<Beranda>("beranda")
    }
    val pesan = LocalPesan.current
    val lingkup = rememberCoroutineScope()
    val sibuk = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        KepalaHalaman("Profil desa")
        TampilMuat(p) { (asal, b) ->
            var d by remember(asal) { mutableStateOf(asal) }
            Column(Isi, Arrangement.spacedBy(12.dp)) {
                Kartu(Modifier.fillMaxWidth(), onClick = { keSurat(FilterSurat.Semua) }) {
                    KepalaKartu("Surat desa") { Icon(Icons.Rounded.Description, null) }
                    Text("${b.antrean} antrean · ${b.menunggu} menunggu TTE · ${b.selesai} selesai",
                        Modifier.padding(top = 10.dp), Warna.teks2)
                }
                FieldTeks(d.nama, { d = d.copy(nama = it) }, "Nama desa")
                FieldTeks(d.kecamatan, { d = d.copy(kecamatan = it) }, "Kecamatan")
                FieldTeks(d.kabupaten, { d = d.copy(kabupaten = it) }, "Kabupaten")
                FieldTeks(d.alamat, { d = d.copy(alamat = it) }, "Alamat kantor", satuBaris = false)
                FieldTeks(d.kepalaDesa, { d = d.copy(kepalaDesa = it) }, "Kepala desa")
                TombolUtama("Simpan", {
                    lingkup.aksi(pesan, sibuk, "Profil desa tersimpan") {
                        Api.kirim<Desa>("desa", "nama" to d.nama, "kecamatan" to d.kecamatan,
                            "kabupaten" to d.kabupaten, "alamat" to d.alamat, "kepala_desa" to d.kepalaDesa)
                        segar.intValue++
                    }
                }, Modifier.fillMaxWidth(), Icons.Rounded.Save, sibuk.value)
            }
        }
    }
}

/** Jejak perubahan data (siapa, apa, kapan), terbaru di atas seperti dikirim server. */
@Composable
internal fun auditScreen() {
    val p = rememberPemuat(arrayOf("audit")) { Api.ambil<List<Audit>>("audit") }
    Column(Modifier.fillMaxSize()) {
        KepalaHalaman("Audit", "Jejak perubahan data", { Kembali() })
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

/** Akun sendiri (dengan keluar) dan pintu ke layar Pusat di luar tab. */
@Composable
internal fun lainnyaScreen(pengguna: Pengguna, nav: NavHostController, onKeluar: () -> Unit) =
    // Ruang untuk NavBawah yang menindih.
    Box(Modifier.padding(bottom = 80.dp)) { LayarAkun(pengguna, onKeluar, null) {
        BarisMenu(Icons.Rounded.Assessment, "Laporan") { nav.navigate("laporan") }
        BarisMenu(Icons.Rounded.Description, "Riwayat surat") { nav.navigate("riwayat") }
        BarisMenu(Icons.AutoMirrored.Rounded.Article, "Template") { nav.navigate("template") }
        BarisMenu(Icons.Rounded.History, "Audit") { nav.navigate("audit") }
        BarisMenu(Icons.Rounded.Settings, "Pengaturan") { nav.navigate("pengaturan") }
    } }

@Composable
private fun BarisMenu(ikon: ImageVector, judul: String, onClick: () -> Unit) =
    Kartu(Modifier.fillMaxWidth(), 4.dp, padding = 14.dp, onClick = onClick) {
        KepalaKartu(judul) { Icon(ikon, null) }
    }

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
