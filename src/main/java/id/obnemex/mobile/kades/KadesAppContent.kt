package id.obnemex.mobile.kades

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import id.obnemex.mobile.data.Pengguna
import id.obnemex.mobile.sekdes.pindahTab
import id.obnemex.mobile.ui.ArahWarga
import id.obnemex.mobile.ui.FilterSurat
import id.obnemex.mobile.ui.NavBawah
import id.obnemex.mobile.ui.Warna
import id.obnemex.mobile.ui.layar

/**
 * rute is compared against NAV_KADES to decide whether the bottom bar is shown.
 */
private class KadesAppContent(
    private val navController: NavHostController,
    private val pengguna: Pengguna,
    private val keSurat: (FilterSurat) -> Unit,
    private val keWarga: (ArahWarga) -> Unit,
    private val onKeluar: () -> Unit,
    private val rute: String,
) {
    @Composable
    operator fun invoke() {
        // Box draws its children in order, so the bottom bar declared after the NavHost overlays
        // the screen content instead of taking space from it.
        Box(
            Modifier
                .fillMaxSize()
                .background(Warna.gradasiLatar),
        ) {
            // "beranda" must stay registered among the layar routes below, or the NavHost has no
            // start screen.
            NavHost(navController, startDestination = "beranda", modifier = Modifier.fillMaxSize()) {
                layar("beranda", navController) { berandaScreen(pengguna, navController, keSurat, keWarga) }
                layar("surat", navController) { suratScreen(navController) }
                layar("warga", navController) { wargaScreen(navController) }
                layar("perangkat", navController) { perangkatScreen() }
                layar("laporan", navController) { laporanScreen(keSurat, keWarga) }
                layar("template", navController) { templateScreen(navController) }
                layar("profil", navController) { profilScreen(pengguna, onKeluar) }
                // Detail routes take an {id} path segment, so a route string without that segment
                // does not match them.
                layar("surat/{id}", navController) { suratDetailScreen() }
                layar("warga/{id}", navController) { wargaDetailScreen(navController) }
                layar("template/{id}", navController) { templateDetailScreen() }
            }

            // The bottom bar is only shown on the top-level tab routes.
            if (NAV_KADES.any { it.rute == rute }) {
                Box(Modifier.align(Alignment.BottomCenter)) {
                    NavBawah(NAV_KADES, rute) { pindahTab(navController, it) }
                }
            }
        }
    }
}
