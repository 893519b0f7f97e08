package id.obnemex.mobile.pusat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.TabletAndroid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import id.obnemex.mobile.data.Akun
import id.obnemex.mobile.data.Api
import id.obnemex.mobile.data.Dibuat
import id.obnemex.mobile.data.Kios
import id.obnemex.mobile.data.Perangkat
import id.obnemex.mobile.kades.BarisStatus
import id.obnemex.mobile.ui.FieldTeks
import id.obnemex.mobile.ui.Ikon
import id.obnemex.mobile.ui.Kartu
import id.obnemex.mobile.ui.KepalaHalaman
import id.obnemex.mobile.ui.LocalPesan
import id.obnemex.mobile.ui.SegarTarik
import id.obnemex.mobile.ui.TampilMuat
import id.obnemex.mobile.ui.TombolKaca
import id.obnemex.mobile.ui.TombolUtama
import id.obnemex.mobile.ui.aksi
import id.obnemex.mobile.ui.rememberPemuat
import id.obnemex.mobile.ui.waktuRelatif

/** Kendali Pusat: semua kios dan akun, sakelar aktifnya, dan tambah lewat [LayarKendaliMenu]. */
@Composable
fun kendaliScreen(segar: MutableIntState) {
    val p = rememberPemuat(arrayOf("kendali")) { Api.ambil<Perangkat>("perangkat") }
    val menuTambah = remember { mutableStateOf(false) }
    val formKios = remember { mutableStateOf<Kios?>(null) }
    val formAkun = remember { mutableStateOf<Akun?>(null) }
    val pesan = LocalPesan.current
    val lingkup = rememberCoroutineScope()
    val ulang = { p.tarikSegar(); segar.intValue++ }
    // Sakelar aktif: server membalik status, lalu daftar dimuat ulang.
    fun balik(rute: String, nama: String, aktif: Boolean) =
        lingkup.aksi(pesan, sukses = "$nama ${if (aktif) "dinonaktifkan" else "diaktifkan"}") {
            if (rute.startsWith("kios")) Api.kirim<Kios>(rute) else Api.kirim<Akun>(rute)
            ulang()
        }
    SegarTarik(p.tarik, { p.tarikSegar() }) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            KepalaHalaman("Kendali", "Kios & akun", aksi = {
                Box {
                    TombolKaca(Ikon.Tambah, "Tambah") { menuTambah.value = true }
                    DropdownMenu(menuTambah.value, { menuTambah.value = false }) {
                        LayarKendaliMenu(menuTambah, formKios, formAkun)(this)
                    }
                }
            })
            TampilMuat(p) { pr ->
                Kartu(Modifier.fillMaxWidth().padding(18.dp, 18.dp, 18.dp, 110.dp)) {
                    pr.kios.forEach {
                        Sakelar(it.aktif, it.kode, { balik("kios/${it.id}/aktif", it.kode, it.aktif) }) {
                            BarisStatus(
                                Icons.Rounded.TabletAndroid, it.kode,
                                (if (it.teraktivasi) "Diaktivasi" else "Belum diaktivasi") +
                                    " · ${it.suratHariIni} surat hari ini · ${waktuRelatif(it.lastSeen)}",
                                it.online, it.aktif,
                            )
                        }
                    }
                    pr.akun.forEach {
                        Sakelar(it.aktif, it.nama, { balik("akun/${it.id}/aktif", it.nama, it.aktif) }) {
                            BarisStatus(Icons.Rounded.PhoneAndroid, it.nama,
                                "${it.peran} · ${waktuRelatif(it.lastSeen)}", it.online, it.aktif)
                        }
                    }
                }
            }
        }
    }
    if (formKios.value != null) DialogIsian("Tambah kios", listOf("Kode kios"), { formKios.value = null }) {
        Api.kirim<Dibuat>("kios/simpan", "kode" to it[0]); ulang()
    }
    formAkun.value?.let { a ->
        DialogIsian("Tambah akun", listOf("Nama", "Nama pengguna", "Kata sandi"), { formAkun.value = null }) {
            Api.kirim<Dibuat>("akun/simpan", "nama" to it[0], "username" to it[1], "password" to it[2], "peran" to a.peran)
            ulang()
        }
    }
}

/** Baris [isi] dengan sakelar aktif (deskripsi "Aktif <nama>") di ujungnya. */
@Composable
private fun Sakelar(aktif: Boolean, nama: String, onUbah: () -> Unit, isi: @Composable () -> Unit) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) { isi() }
        Switch(aktif, { onUbah() }, Modifier.semantics { contentDescription = "Aktif $nama" })
    }

/** Dialog isian satu kolom per [label]; Simpan menjalankan [simpan] lalu menutup; bila ditolak, pesan server tampil dan dialog tetap terbuka. */
@Composable
private fun DialogIsian(judul: String, label: List<String>, tutup: () -> Unit, simpan: suspend (List<String>) -> Unit) {
    val nilai = remember { label.map { mutableStateOf("") } }
    val sibuk = remember { mutableStateOf(false) }
    val pesan = LocalPesan.current
    val lingkup = rememberCoroutineScope()
    AlertDialog(
        tutup,
        { TombolUtama("Simpan", { lingkup.aksi(pesan, sibuk) { simpan(nilai.map { it.value.trim() }); tutup() } }, sibuk = sibuk.value) },
        dismissButton = { TextButton(tutup) { Text("Batal") } },
        title = { Text(judul) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                label.forEachIndexed { i, l -> FieldTeks(nilai[i].value, { nilai[i].value = it }, l, sandi = l == "Kata sandi") }
            }
        },
    )
}
