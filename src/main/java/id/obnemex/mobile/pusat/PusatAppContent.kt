/*
 * Builds the central admin console: a navigation host with its tab screens and detail routes, plus
 * a bottom bar that appears only on tab routes. PusatApp holds the per-session state: the nav
 * controller, the current route, a shared refresh counter and an Arahan holder. It passes these
 * into a PusatAppContent frame, which it invokes inside the role theme and the LocalArahan
 * provider. Cross-screen jumps (keSurat, keWarga) first store a filter in Arahan, then switch tabs
 * through pindahTab.
 */
package id.obnemex.mobile.pusat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LocationCity
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import id.obnemex.mobile.data.Pengguna
import id.obnemex.mobile.sekdes.DaftarTemplate
import id.obnemex.mobile.sekdes.LaporanLayar
import id.obnemex.mobile.sekdes.LihatPdfSurat
import id.obnemex.mobile.sekdes.RiwayatSurat
import id.obnemex.mobile.sekdes.WargaLayar
import id.obnemex.mobile.sekdes.pindahTab
import id.obnemex.mobile.ui.ArahWarga
import id.obnemex.mobile.ui.Arahan
import id.obnemex.mobile.ui.FilterSurat
import id.obnemex.mobile.ui.ItemNav
import id.obnemex.mobile.ui.LayarLihatTemplate
import id.obnemex.mobile.ui.LocalArahan
import id.obnemex.mobile.ui.NavBawah
import id.obnemex.mobile.ui.TemaPeran
import id.obnemex.mobile.ui.Warna
import id.obnemex.mobile.ui.layar
import id.obnemex.mobile.ui.idRute

/** Tab bawah konsol Pusat; rute lain dibuka dari Lainnya atau dari layar lain. */
val NAV_PUSAT = listOf(
    ItemNav("beranda", "Beranda", Icons.Rounded.Home),
    ItemNav("penduduk", "Penduduk", Icons.Rounded.Groups),
    ItemNav("kendali", "Kendali", Icons.Rounded.AdminPanelSettings),
    ItemNav("desa", "Desa", Icons.Rounded.LocationCity),
    ItemNav("lainnya", "Lainnya", Icons.Rounded.MoreHoriz),
)

/** Ruang kerja Admin Pusat (peran admin_pusat), dibangun seperti SekdesApp. */
@Composable
fun PusatApp(pengguna: Pengguna, onKeluar: () -> Unit) {
    val nav = rememberNavController()
    // Reads the current back-stack entry as state, so this recomposes on every navigation. It
    // falls back to "beranda" before the host has an entry.
    val rute = nav.currentBackStackEntryAsState().value?.destination?.route ?: "beranda"
    // The counter is passed by reference to the kendali, desa, penduduk detail, form and wajah
    // screens. List screens only get its current intValue, so they see a new value whenever the
    // counter changes.
    val segar = remember { mutableIntStateOf(0) }
    val arahan = remember { Arahan() }
    // Keyed on nav, so both callbacks keep their identity across recompositions. The filter is
    // written to the provided Arahan before the tab switch, so it is set by the time the target
    // tab opens.
    val keSurat = remember(nav) { { f: FilterSurat -> arahan.surat = f; pindahTab(nav, "riwayat") } }
    val keWarga = remember(nav) { { a: ArahWarga -> arahan.warga = a; pindahTab(nav, "penduduk") } }
    TemaPeran(pengguna.role) {
        CompositionLocalProvider(LocalArahan provides arahan) {
            // A new frame object is built on each recomposition and invoked at once, so it always
            // holds the latest route and callbacks.
            PusatAppContent(nav, pengguna, keSurat, keWarga, onKeluar, segar, rute)()
        }
    }
}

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
    @Composable
    override fun invoke() {
        // The Box stacks the bottom bar after the NavHost, so the bar is drawn over the screen
        // content.
        Box(Modifier.fillMaxSize().background(Warna.gradasiLatar)) {
            NavHost(nav, "beranda", Modifier.fillMaxSize()) {
                layar("beranda", nav) { berandaScreen(pengguna, nav, keSurat, keWarga) }
                // The list opens the detail as penduduk/<id>, or the form route with id 0.
                layar("penduduk", nav) { WargaLayar({ nav.navigate("penduduk/$it") }, { nav.navigate("form/0") }, segar.intValue) }
                layar("kendali", nav) { kendaliScreen(segar) }
                layar("desa", nav) { desaScreen(nav, keSurat, segar) }
                layar("audit", nav) { auditScreen() }
                layar("lainnya", nav) { lainnyaScreen(pengguna, nav, onKeluar) }
                layar("laporan", nav) { LaporanLayar(keSurat, keWarga) }
                layar("riwayat", nav) { RiwayatSurat { nav.navigate("surat/$it") } }
                layar("template", nav) { DaftarTemplate(segar.intValue, {}, null) { nav.navigate("template/$it") } }
                layar("template/{id}", nav) { LayarLihatTemplate(it.idRute, segar.intValue) { _, _ -> } }
                layar("pengaturan", nav) { pengaturanScreen(nav) }
                // Rute detail
                layar("surat/{id}", nav) { LihatPdfSurat(it.idRute) { nav.popBackStack() } }
                layar("penduduk/{id}", nav) { pendudukDetailScreen(nav, segar) }
                layar("form/{id}", nav) { formScreen(nav, segar) }
                layar("wajah/{id}", nav) { wajahScreen(nav, segar) }
            }
            // Bottom-nav hanya tampil pada rute tab NAV_PUSAT; layar detail tidak.
            if (NAV_PUSAT.any { it.rute == rute }) {
                Box(Modifier.align(Alignment.BottomCenter)) {
                    // Tab taps go through pindahTab rather than a plain navigate, the same path
                    // keSurat and keWarga use.
                    NavBawah(NAV_PUSAT, rute) { r -> pindahTab(nav, r) }
                }
            }
        }
    }
}
