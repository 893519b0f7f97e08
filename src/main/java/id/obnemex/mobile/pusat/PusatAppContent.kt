package id.obnemex.mobile.pusat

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
import id.obnemex.mobile.sekdes.pindahTab
import id.obnemex.mobile.ui.ArahWarga
import id.obnemex.mobile.ui.FilterSurat
import id.obnemex.mobile.ui.NavBawah
import id.obnemex.mobile.ui.Warna
import id.obnemex.mobile.ui.layar

/** Frame utama konsol Pusat: cangkang navigasi multi-tab beserta rute detail. */
internal class PusatAppContent(
    private val nav: NavHostController,
    private val pengguna: Pengguna,
    private val keSurat: (FilterSurat) -> Unit,
    private val keWarga: (ArahWarga) -> Unit,
    private val onKeluar: () -> Unit,
    private val segar: MutableIntState,
    private val rute: String?,
) : @Composable () -> Unit {
    /**
     * Implementing the composable function type lets an instance be passed wherever composable
     * content is expected.
     */
    @Composable
    override fun invoke() {
        Box(Modifier.fillMaxSize().background(Warna.gradasiLatar)) {
            // The start destination must match a route registered below, or the host has no screen
            // to open.
            NavHost(nav, "beranda", Modifier.fillMaxSize()) {
                layar("beranda", nav) { berandaScreen(pengguna, nav, keSurat, keWarga) }
                // The same segar state goes to several screens, so a change written by one is seen
                // by the others that read it.
                layar("penduduk", nav) { pendudukScreen(nav, segar) }
                layar("kendali", nav) { kendaliScreen(segar) }
                layar("desa", nav) { desaScreen(nav, keSurat, segar) }
                layar("audit", nav) { auditScreen() }
                layar("lainnya", nav) { lainnyaScreen(pengguna, nav, onKeluar) }
                layar("laporan", nav) { laporanScreen(keSurat, keWarga) }
                layar("riwayat", nav) { riwayatScreen(nav) }
                layar("template", nav) { templateScreen(nav) }
                layar("template/{id}", nav) { templateDetailScreen() }
                layar("pengaturan", nav) { pengaturanScreen(nav) }
                // Rute detail
                layar("surat/{id}", nav) { suratDetailScreen() }
                layar("penduduk/{id}", nav) { pendudukDetailScreen(nav, segar) }
                layar("form/{id}", nav) { formScreen(nav, segar) }
                layar("wajah/{id}", nav) { wajahScreen(nav, segar) }
            }
            // Bottom-nav hanya tampil pada rute tab NAV_PUSAT; layar detail tidak.
            if (NAV_PUSAT.any { it.rute == rute }) {
                // Drawn after the NavHost, so the bar overlays the bottom of every tab screen
                // instead of taking its own space; screen content can sit underneath it.
                Box(Modifier.align(Alignment.BottomCenter)) {
                    NavBawah(NAV_PUSAT, rute) { direktifBawah -> pindahTab(nav, direktifBawah) }
                }
            }
        }
    }
}
