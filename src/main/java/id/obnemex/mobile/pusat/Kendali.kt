package id.obnemex.mobile.pusat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import id.obnemex.mobile.data.Akun
import id.obnemex.mobile.data.Api
import id.obnemex.mobile.data.Dibuat
import id.obnemex.mobile.data.Kios
import id.obnemex.mobile.kades.BarisStatus
import id.obnemex.mobile.kades.muatPerangkat
import id.obnemex.mobile.ui.FieldTeks
import id.obnemex.mobile.ui.Ikon
import id.obnemex.mobile.ui.Kartu
import id.obnemex.mobile.ui.LocalPesan
import id.obnemex.mobile.ui.TombolKaca
import id.obnemex.mobile.ui.TombolUtama
import id.obnemex.mobile.ui.aksi
import id.obnemex.mobile.ui.waktuRelatif
import id.obnemex.mobile.ui.LayarMuat

/** Kendali Pusat: semua kios dan akun, sakelar aktifnya, dan tambah lewat [LayarKendaliMenu]. */
@Composable
fun kendaliScreen(segar: MutableIntState) {
    val p = muatPerangkat()
    val menuTambah = remember { mutableStateOf(false) }
    val formKios = remember { mutableStateOf<Kios?>(null) }
    val formAkun = remember { mutableStateOf<Akun?>(null) }
    val pesan = LocalPesan.current
    val lingkup = rememberCoroutineScope()
    val ulang = { p.tarikSegar(); segar.intValue++ }

    /** [BarisStatus] dengan sakelar "Aktif <nama>": [balik], lalu muat ulang. */
    @Composable
    fun Sakelar(ikon: ImageVector, nama: String, ket: String, online: Boolean, aktif: Boolean, balik: suspend () -> Unit) =
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { BarisStatus(ikon, nama, ket, online, aktif) }
            Switch(aktif, {
                lingkup.aksi(pesan, sukses = "$nama ${if (aktif) "dinonaktifkan" else "diaktifkan"}") { balik(); ulang() }
            }, Modifier.semantics { contentDescription = "Aktif $nama" })
        }

    /** Satu kolom per [label]; Simpan: [simpan], muat ulang, tutup (ditolak: pesan tampil, tetap terbuka). */
    @Composable
    fun DialogIsian(judul: String, label: List<String>, tutup: () -> Unit, simpan: suspend (List<String>) -> Unit) {
        val nilai = remember { label.map { mutableStateOf("") } }
        val sibuk = remember { mutableStateOf(false) }
        AlertDialog(
            tutup,
            { TombolUtama("Simpan", { lingkup.aksi(pesan, sibuk) { simpan(nilai.map { it.value.trim() }); ulang(); tutup() } }, sibuk = sibuk.value) },
            dismissButton = { TextButton(tutup) { Text("Batal") } },
            title = { Text(judul) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    label.forEachIndexed { i, l -> FieldTeks(nilai[i].value, { nilai[i].value = it }, l, sandi = l == "Kata sandi") }
                }
            },
        )
    }

    LayarMuat(p, "Kendali", "Kios & akun", aksi = {
        Box {
            TombolKaca(Ikon.Tambah, "Tambah") { menuTambah.value = true }
            DropdownMenu(menuTambah.value, { menuTambah.value = false }) { LayarKendaliMenu(menuTambah, formKios, formAkun)(this) }
        }
    }) { pr ->
        Kartu(Modifier.fillMaxWidth()) {
            pr.kios.forEach {
                Sakelar(
                    Icons.Rounded.TabletAndroid, it.kode, (if (it.teraktivasi) "Diaktivasi" else "Belum diaktivasi") +
                        " · ${it.suratHariIni} surat hari ini · ${waktuRelatif(it.lastSeen)}", it.online, it.aktif,
                ) { Api.kirim<Kios>("kios/${it.id}/aktif") }
            }
            pr.akun.forEach {
                Sakelar(Icons.Rounded.PhoneAndroid, it.nama, "${it.peran} · ${waktuRelatif(it.lastSeen)}", it.online, it.aktif) {
                    Api.kirim<Akun>("akun/${it.id}/aktif")
                }
            }
        }
    }
    if (formKios.value != null) DialogIsian("Tambah kios", listOf("Kode kios"), { formKios.value = null }) {
        Api.kirim<Dibuat>("kios/simpan", "kode" to it[0])
    }
    formAkun.value?.let { a ->
        DialogIsian("Tambah akun", listOf("Nama", "Nama pengguna", "Kata sandi"), { formAkun.value = null }) {
            Api.kirim<Dibuat>("akun/simpan", "nama" to it[0], "username" to it[1], "password" to it[2], "peran" to a.peran)
        }
    }
}
