/*
 * Builds the Sekdes screen as one navigation graph that starts at "beranda" and fills the screen
 * over the background gradient, with the bottom bar laid over its lower edge. Tab routes and
 * detail routes share the single NavHostController, so every screen moves by navigate or
 * popBackStack on it. segarTemplate is a shared counter that the template list, action and editor
 * screens read or increment after changes. The rute value is passed in from outside and only
 * decides whether the bar shows.
 */
package id.obnemex.mobile.sekdes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import id.obnemex.mobile.data.Pengguna
import id.obnemex.mobile.ui.ArahWarga
import id.obnemex.mobile.ui.FilterSurat
import id.obnemex.mobile.ui.NavBawah
import id.obnemex.mobile.ui.Warna
import id.obnemex.mobile.ui.layar
import id.obnemex.mobile.ui.idRute

/**
 * Konten Sekdes: NavHost seluruh layar + NavBawah, yang hanya tampil bila rute aktif adalah salah satu tab NAV_SEKDES.
 */
internal class SekdesAppContent(
    private val nav: NavHostController,
    private val pengguna: Pengguna,
    private val keSurat: (FilterSurat) -> Unit,
    private val keWarga: (ArahWarga) -> Unit,
    private val onKeluar: () -> Unit,
    private val segarTemplate: MutableIntState,
    private val rute: String,
) {
    @Composable operator fun invoke() {
        Box(Modifier.fillMaxSize().background(Warna.gradasiLatar)) {
            NavHost(nav, "beranda", Modifier.fillMaxSize()) {
                layar("beranda", nav) { BerandaSekdes(pengguna, nav, keSurat, keWarga) }
                layar("riwayat", nav) { RiwayatSurat { nav.navigate("surat/$it") } }
                layar("template", nav) {
                    // The list reads the counter and increments it through the second lambda;
                    // "editor/0" opens the editor with no existing template, because the editor
                    // route maps 0 to null.
                    DaftarTemplate(segarTemplate.intValue, { segarTemplate.intValue++ },
                        { nav.navigate("editor/0") }) { nav.navigate("template/$it") }
                }
                layar("warga", nav) { WargaLayar() }
                layar("laporan", nav) { LaporanLayar(keSurat, keWarga) }
                layar("profil", nav) { LayarAkun(pengguna, onKeluar) { nav.popBackStack() } }
                // Detail (lapis ke-2)
                layar("surat/{id}", nav) { LihatPdfSurat(it.idRute) { nav.popBackStack() } }
                layar("warga/{id}", nav) { WargaDetailLayar(nav) }
                layar("template/{id}", nav) {
                    AksiTemplate(it.idRute, nav, segarTemplate.intValue) { segarTemplate.intValue++ }
                }
                layar("editor/{id}", nav) {
                    // takeIf turns ids of 0 or below into null, so "editor/0" passes null and
                    // "editor/5" passes 5; onSelesai increments the counter before popping, so
                    // template screens read a new value afterwards.
                    EditorTemplate(it.idRute.takeIf { v -> v > 0 },
                        onSelesai = { segarTemplate.intValue++; nav.popBackStack() }) { nav.popBackStack() }
                }
                layar("cetak", nav) { LayarCetakManual({ nav.popBackStack() }) { nav.navigate("surat/$it") } }
            }
            // The bar shows only when rute equals a NAV_SEKDES tab route, so detail routes such as
            // "surat/{id}" hide it; being declared after NavHost in the Box, it draws on top.
            if (NAV_SEKDES.any { it.rute == rute }) {
                Box(Modifier.align(Alignment.BottomCenter)) {
                    // Tab taps go through pindahTab instead of calling navigate directly.
                    NavBawah(NAV_SEKDES, rute) { r -> pindahTab(nav, r) }
                }
            }
        }
    }
}
