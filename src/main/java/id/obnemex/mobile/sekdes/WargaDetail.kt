/*
 * Shows one resident's record. The route id is read once, the resident is fetched from
 * "penduduk/$id" through Api.ambil, and the loader state goes to LayarMuat, which receives a block
 * that lays out the loaded resident w. Inside that block come the KTP photo, a card of fields,
 * then the caller's aksi slot. aksi gets the resident plus a lambda that calls p.tarikSegar(); the
 * default aksi draws nothing.
 */
package id.obnemex.mobile.sekdes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import id.obnemex.mobile.ui.TombolKembali
import id.obnemex.mobile.ui.Warna
import id.obnemex.mobile.ui.rememberPemuat
import id.obnemex.mobile.ui.urlFoto
import id.obnemex.mobile.ui.LayarMuat

/** Perincian warga (id dari rute "{id}"); [aksi] = tombol peran di bawahnya (dengan muat ulang), bawaan = baca saja. */
@Composable
fun WargaDetailLayar(nav: NavHostController, aksi: @Composable ColumnScope.(Penduduk, () -> Unit) -> Unit = { _, _ -> }) {
    // Dibaca sekali: entri teratas berganti saat layar lain didorong di atas layar ini.
    val id = remember { nav.currentBackStackEntry?.arguments?.getString("id") }
    // id is the only value in the key array handed to rememberPemuat, and the same id forms the
    // request path.
    val p = rememberPemuat(arrayOf(id)) { Api.ambil<Penduduk>("penduduk/$id") }
    // While p.data is null, the title falls back to "Warga" and the subtitle is null; once loaded
    // they become the name and "NIK " plus the number. The back button pops this destination off
    // the stack.
    LayarMuat(p, p.data?.nama ?: "Warga", p.data?.let { "NIK ${it.nik}" }, { TombolKembali { nav.popBackStack() } }, bawah = 18.dp) { w ->
        FotoKtp(w.nama, w.urlFoto)
        Kartu(Modifier.fillMaxWidth()) {
            // Each pair is a label and a value. jk "P" reads as Perempuan and any other code as
            // Laki-laki, and a null kartuUid shows "Belum ada kartu".
            listOf(
                "Jenis kelamin" to if (w.jk == "P") "Perempuan" else "Laki-laki",
                "Tempat, tanggal lahir" to "${w.tempatLahir}, ${w.tanggalLahir}",
                "Alamat" to w.alamat, "Pekerjaan" to w.pekerjaan, "Kartu NFC" to (w.kartuUid ?: "Belum ada kartu"),
            ).forEach { (k, v) ->
                Text(k, color = Warna.redup, style = MaterialTheme.typography.labelMedium)
                Text(v, Modifier.padding(bottom = 10.dp))
            }
        }
        // Role buttons go last, under the card; on this screen the lambda they receive only calls
        // p.tarikSegar() on the loader.
        aksi(w) { p.tarikSegar() }
    }
}
