package id.obnemex.mobile.sekdes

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import id.obnemex.mobile.data.Api
import id.obnemex.mobile.data.Penduduk
import id.obnemex.mobile.ui.FotoKtp
import id.obnemex.mobile.ui.Kartu
import id.obnemex.mobile.ui.KepalaHalaman
import id.obnemex.mobile.ui.SegarTarik
import id.obnemex.mobile.ui.TampilMuat
import id.obnemex.mobile.ui.TombolKembali
import id.obnemex.mobile.ui.Warna
import id.obnemex.mobile.ui.rememberPemuat
import id.obnemex.mobile.ui.urlFoto

/**
 * Perincian satu warga (id dari argumen rute "id"); [aksi] = tombol peran di bawahnya
 * (dengan fungsi muat ulang). Bawaan kosong = baca saja.
 */
@Composable
fun WargaDetailLayar(nav: NavHostController, aksi: @Composable ColumnScope.(Penduduk, () -> Unit) -> Unit = { _, _ -> }) {
    // Dibaca sekali: entri teratas berganti saat layar lain didorong di atas layar ini.
    val id = remember { nav.currentBackStackEntry?.arguments?.getString("id") }
    val p = rememberPemuat(arrayOf(id)) { Api.ambil<Penduduk>("penduduk/$id") }
    SegarTarik(p.tarik, { p.tarikSegar() }) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            KepalaHalaman(
                p.data?.nama ?: "Warga", p.data?.let { "NIK ${it.nik}" },
                navigasi = { TombolKembali { nav.popBackStack() } },
            )
            TampilMuat(p) { w ->
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    FotoKtp(w.nama, w.urlFoto)
                    Kartu(Modifier.fillMaxWidth()) {
                        listOf(
                            "Jenis kelamin" to if (w.jk == "P") "Perempuan" else "Laki-laki",
                            "Tempat, tanggal lahir" to "${w.tempatLahir}, ${w.tanggalLahir}",
                            "Alamat" to w.alamat,
                            "Pekerjaan" to w.pekerjaan,
                            "Kartu NFC" to (w.kartuUid ?: "Belum ada kartu"),
                        ).forEach { (k, v) ->
                            Text(k, color = Warna.redup, style = MaterialTheme.typography.labelMedium)
                            Text(v, Modifier.padding(bottom = 10.dp))
                        }
                    }
                    aksi(w) { p.tarikSegar() }
                }
            }
        }
    }
}
