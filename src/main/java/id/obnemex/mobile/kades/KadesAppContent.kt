/*
 * Builds the village-head workspace: KadesApp keeps the nav controller, the current route pattern
 * and one Arahan, and hands them to KadesAppContent, which draws the NavHost and the bottom bar.
 * The keSurat and keWarga callbacks write a filter into the shared Arahan (provided through
 * LocalArahan) before switching tabs, so the target tab can read it. The home screen loads two
 * sources, beranda and perangkat, and refreshes both together. The device screen and the home card
 * list kiosks and accounts through BarisStatus.
 */
package id.obnemex.mobile.kades

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Article
import androidx.compose.material.icons.rounded.Assessment
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.TabletAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import id.obnemex.mobile.data.Api
import id.obnemex.mobile.data.Beranda
import id.obnemex.mobile.data.Pengguna
import id.obnemex.mobile.data.Perangkat
import id.obnemex.mobile.sekdes.DaftarTemplate
import id.obnemex.mobile.sekdes.KartuAksiBesar
import id.obnemex.mobile.sekdes.LaporanLayar
import id.obnemex.mobile.sekdes.LayarAkun
import id.obnemex.mobile.sekdes.LihatPdfSurat
import id.obnemex.mobile.sekdes.Ringkas
import id.obnemex.mobile.sekdes.RingkasWarga
import id.obnemex.mobile.sekdes.RiwayatSurat
import id.obnemex.mobile.sekdes.TombolAkun
import id.obnemex.mobile.sekdes.WargaDetailLayar
import id.obnemex.mobile.sekdes.WargaLayar
import id.obnemex.mobile.sekdes.pindahTab
import id.obnemex.mobile.ui.ArahWarga
import id.obnemex.mobile.ui.Arahan
import id.obnemex.mobile.ui.FilterSurat
import id.obnemex.mobile.ui.ItemNav
import id.obnemex.mobile.ui.Kartu
import id.obnemex.mobile.ui.LayarLihatTemplate
import id.obnemex.mobile.ui.Lencana
import id.obnemex.mobile.ui.LocalArahan
import id.obnemex.mobile.ui.NavBawah
import id.obnemex.mobile.ui.TemaPeran
import id.obnemex.mobile.ui.Warna
import id.obnemex.mobile.ui.layar
import id.obnemex.mobile.ui.rememberPemuat
import id.obnemex.mobile.ui.salam
import id.obnemex.mobile.ui.tanggalPanjang
import id.obnemex.mobile.ui.waktuRelatif
import id.obnemex.mobile.ui.LayarMuat
import id.obnemex.mobile.ui.idRute

/**
 * Holds everything invoke needs to compose. A new instance is built on each recomposition of
 * KadesApp, so rute always reflects the latest back-stack entry.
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
        Box(
            Modifier
                .fillMaxSize()
                .background(Warna.gradasiLatar),
        ) {
            // The start destination must equal the "beranda" fallback in KadesApp, or the bottom
            // bar would highlight a tab other than the one shown on the first frame.
            NavHost(navController, startDestination = "beranda", modifier = Modifier.fillMaxSize()) {
                layar("beranda", navController) { berandaScreen(pengguna, navController, keSurat, keWarga) }
                // Detail routes put the tapped id in the path, for example "surat/42"; the
                // matching "{id}" routes below read it back through idRute.
                layar("surat", navController) { RiwayatSurat { navController.navigate("surat/$it") } }
                layar("warga", navController) { WargaLayar(onTap = { navController.navigate("warga/$it") }) }
                layar("perangkat", navController) { perangkatScreen() }
                layar("laporan", navController) { LaporanLayar(keSurat, keWarga) }
                // A tap on a template opens "template/{id}", which is registered further down.
                layar("template", navController) { DaftarTemplate(0, {}, null) { navController.navigate("template/$it") } }
                layar("profil", navController) { LayarAkun(pengguna, onKeluar) { navController.popBackStack() } }
                layar("surat/{id}", navController) { LihatPdfSurat(it.idRute) { navController.popBackStack() } }
                layar("warga/{id}", navController) { WargaDetailLayar(navController) }
                layar("template/{id}", navController) { LayarLihatTemplate(it.idRute, 0) { _, _ -> } }
            }

            // The bottom bar is only shown on the top-level tab routes.
            if (NAV_KADES.any { it.rute == rute }) {
                // rute is the destination pattern, not the filled path, so a detail screen such as
                // "surat/{id}" matches no NAV_KADES entry and the bar is hidden there.
                Box(Modifier.align(Alignment.BottomCenter)) {
                    // A tapped item passes its rute string to pindahTab, the same helper that
                    // keSurat and keWarga use.
                    NavBawah(NAV_KADES, rute) { pindahTab(navController, it) }
                }
            }
        }
    }
}

/** Tab bawah ruang kerja Kades; template dan profil dibuka dari beranda. */
val NAV_KADES = listOf(
    ItemNav("beranda", "Beranda", Icons.Rounded.Home),
    ItemNav("surat", "Surat", Icons.Rounded.Description),
    ItemNav("warga", "Warga", Icons.Rounded.Groups),
    ItemNav("perangkat", "Perangkat", Icons.Rounded.Devices),
    ItemNav("laporan", "Laporan", Icons.Rounded.Assessment),
)

/** Ruang kerja Kades (baca saja), disusun seperti SekdesApp. */
@Composable
fun KadesApp(pengguna: Pengguna, onKeluar: () -> Unit) {
    val nav = rememberNavController()
    // Before the graph sets its first destination, the entry or route can be null. Falling back to
    // "beranda" keeps the bar visible and the home tab selected.
    val rute = nav.currentBackStackEntryAsState().value?.destination?.route ?: "beranda"
    // One Arahan survives recompositions and acts as a mailbox between screens: a card writes the
    // filter and the destination tab reads it through LocalArahan.
    val arahan = remember { Arahan() }
    // The filter is stored before the tab switch, so it is already set when the surat tab
    // composes. Keying remember on nav keeps the lambda stable while the controller stays the
    // same.
    val keSurat = remember(nav) { { f: FilterSurat -> arahan.surat = f; pindahTab(nav, "surat") } }
    val keWarga = remember(nav) { { a: ArahWarga -> arahan.warga = a; pindahTab(nav, "warga") } }
    TemaPeran(pengguna.role) {
        CompositionLocalProvider(LocalArahan provides arahan) { KadesAppContent(nav, pengguna, keSurat, keWarga, onKeluar, rute)() }
    }
}

/** Kios dan akun desa. */
@Composable
internal fun muatPerangkat() = rememberPemuat(arrayOf("perangkat")) { Api.ambil<Perangkat>("perangkat") }

/** Beranda Kades: salam, ringkasan, grafik surat mingguan, status perangkat, pintasan template. */
@Composable
private fun berandaScreen(pengguna: Pengguna, nav: NavHostController, keSurat: (FilterSurat) -> Unit, keWarga: (ArahWarga) -> Unit) {
    // Only p drives LayarMuat's loading and content state. pr is handed to the device card, and
    // pull-to-refresh reloads both.
    val p = rememberPemuat(arrayOf("beranda")) { Api.ambil<Beranda>("beranda") }
    val pr = muatPerangkat()
    LayarMuat(
        p, salam() + ", ${pengguna.nama.substringBefore(' ')}", tanggalPanjang() + (p.data?.desa?.let { " · $it" } ?: ""),
        aksi = { TombolAkun(pengguna) { nav.navigate("profil") } }, segarkan = { p.tarikSegar(); pr.tarikSegar() },
    ) { b ->
        Ringkas("Menunggu TTE", "${b.menunggu}", "Menanti tanda tangan Anda") { keSurat(FilterSurat.Menunggu) }
        Ringkas("Surat selesai", "${b.selesai}", "Sudah terbit") { keSurat(FilterSurat.Selesai) }
        KartuAksiBesar(Icons.AutoMirrored.Rounded.Article, "Template surat", "Jenis surat yang tampil di kios", "Lihat") { nav.navigate("template") }
        RingkasWarga(b, keWarga)
        Kartu { KartuSuratMingguan(b) }
        // Uses the separately loaded pr, so device status can still be loading when the beranda
        // content is shown.
        Kartu(Modifier.fillMaxWidth()) { PerangkatKartuContent(pr) }
    }
}

/** Semua kios dan akun (PerangkatKartuContent tanpa batas tiga). */
@Composable
private fun perangkatScreen() = LayarMuat(muatPerangkat(), "Perangkat", "Kios & akun desa") { pr ->
    Kartu(Modifier.fillMaxWidth()) {
        // Kiosks are listed before accounts.
        pr.kios.forEach {
            // An activated kiosk with 5 letters reads "5 surat hari ini · " plus the relative
            // last-seen time. A kiosk that is not activated shows only "Belum diaktivasi".
            val ket = if (it.teraktivasi) "${it.suratHariIni} surat hari ini · ${waktuRelatif(it.lastSeen)}" else "Belum diaktivasi"
            BarisStatus(Icons.Rounded.TabletAndroid, it.kode, ket, it.online, it.aktif)
        }
        pr.akun.forEach {
            // An account with no lastSeen shows only its role, with no trailing separator.
            val ket = it.peran + (it.lastSeen?.let { s -> " · ${waktuRelatif(s)}" } ?: "")
            BarisStatus(Icons.Rounded.PhoneAndroid, it.nama, ket, it.online, it.aktif)
        }
        // The empty message appears only when both lists are empty.
        if (pr.kios.isEmpty() && pr.akun.isEmpty()) Text("Belum ada perangkat.", color = Warna.redup)
    }
}

/** Satu perangkat: ikon, judul, keterangan, titik Online/Offline, lencana "Nonaktif" bila tak aktif. */
@Composable
internal fun BarisStatus(ikon: ImageVector, judul: String, ket: String, online: Boolean, aktif: Boolean) =
    Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon colour follows aktif while the dot follows online. The two are independent, so
        // an inactive device can still show as Online.
        Icon(ikon, null, tint = if (aktif) Warna.biru else Warna.redup)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(judul, fontWeight = FontWeight.SemiBold)
            Text(ket, color = Warna.teks2, style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // One colour is shared by the dot and the label so that they always match.
                val w = if (online) Warna.hijau else Warna.redup
                Box(Modifier.padding(end = 4.dp).size(8.dp).background(w, CircleShape))
                Text(if (online) "Online" else "Offline", Modifier.padding(end = 8.dp), w, style = MaterialTheme.typography.labelMedium)
                // The red badge is added only for inactive devices and sits after the
                // Online/Offline label.
                if (!aktif) Lencana("Nonaktif", Warna.merah, Warna.merah50)
            }
        }
    }
