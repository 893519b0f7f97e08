/*
 * Builds the Sekdes workspace: a role-themed scaffold with a bottom tab bar and one NavHost that
 * routes between five tabs and the screens opened from them (account, manual print, letter view,
 * template editor, template detail). Jumps between tabs go through one shared Arahan object: a
 * caller writes a filter into it, then switches tab, so the destination can read it through
 * LocalArahan. The template list and template detail share the segarTemplate counter, and any
 * change made to a template bumps it so both reload. Manual printing is a three-step wizard that
 * creates the letter, prints it and then opens its view route.
 */
package id.obnemex.mobile.sekdes

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Article
import androidx.compose.material.icons.rounded.Assessment
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import id.obnemex.mobile.data.Api
import id.obnemex.mobile.data.Beranda
import id.obnemex.mobile.data.DaftarTemplate
import id.obnemex.mobile.data.Dibuat
import id.obnemex.mobile.data.Halaman
import id.obnemex.mobile.data.Html
import id.obnemex.mobile.data.Penduduk
import id.obnemex.mobile.data.Pengguna
import id.obnemex.mobile.data.Template
import id.obnemex.mobile.ui.ArahWarga
import id.obnemex.mobile.ui.Arahan
import id.obnemex.mobile.ui.FilterSurat
import id.obnemex.mobile.ui.ItemNav
import id.obnemex.mobile.ui.Muat
import id.obnemex.mobile.ui.Warna
import id.obnemex.mobile.ui.LocalArahan
import id.obnemex.mobile.ui.LocalPesan
import id.obnemex.mobile.ui.NavBawah
import id.obnemex.mobile.ui.TampilMuat
import id.obnemex.mobile.ui.TemaPeran
import id.obnemex.mobile.ui.SegarTarik
import id.obnemex.mobile.ui.KepalaHalaman
import id.obnemex.mobile.ui.TombolUtama
import id.obnemex.mobile.ui.TombolKedua
import id.obnemex.mobile.ui.TombolKembali
import id.obnemex.mobile.ui.DialogKonfirmasi
import id.obnemex.mobile.ui.KartuAksiBesarUmum
import id.obnemex.mobile.ui.Kartu
import id.obnemex.mobile.ui.Kosong
import id.obnemex.mobile.ui.LayarLihatTemplate
import id.obnemex.mobile.ui.aksi
import id.obnemex.mobile.ui.rememberPemuat
import id.obnemex.mobile.ui.rememberDaftar
import id.obnemex.mobile.ui.isiDaftar
import id.obnemex.mobile.ui.salam
import id.obnemex.mobile.ui.tanggalPanjang

/** Tab bawah ruang kerja Sekdes. */
val NAV_SEKDES = listOf(
    ItemNav("beranda", "Beranda", Icons.Rounded.Home),
    ItemNav("riwayat", "Surat", Icons.Rounded.Description),
    ItemNav("template", "Template", Icons.Rounded.Article),
    ItemNav("warga", "Warga", Icons.Rounded.Groups),
    ItemNav("laporan", "Laporan", Icons.Rounded.Assessment),
)

/** Ruang kerja Sekdes. Topbar (salam) diserahkan ke tiap layar agar
 *  tarik-segarnya menyatu dengan kepala halaman. */
@Composable
fun SekdesApp(pengguna: Pengguna, onKeluar: () -> Unit) {
    val nav = rememberNavController()
    val entri by nav.currentBackStackEntryAsState()
    // Before the back stack has its first entry, the route falls back to "beranda", so the bottom
    // bar still highlights the home tab.
    val rute = entri?.destination?.route ?: "beranda"
    // Only changes to this value matter, not the number itself. It is passed as segar to the
    // template list and detail, and each increment makes them load again.
    var segarTemplate by remember { mutableIntStateOf(0) }
    // Arahan silang-menu — ketuk "Lihat" di beranda = bawa filter ke tab lain.
    val arahan = remember { Arahan() }
    // Keyed on nav so the lambda is not rebuilt on every recomposition. The filter is stored in
    // arahan before the tab switch, so the riwayat tab can already read it when it first composes.
    val keSurat = remember(nav) {
        { f: FilterSurat -> arahan.surat = f; pindahTab(nav, "riwayat") }
    }
    // Same pattern as keSurat, but it fills arahan.warga and opens the warga tab.
    val keWarga = remember(nav) {
        { a: ArahWarga -> arahan.warga = a; pindahTab(nav, "warga") }
    }

    TemaPeran(pengguna.role) {
        // Arahan didekap seumur ruang kerja — tak hilang saat berpindah tab.
        CompositionLocalProvider(LocalArahan provides arahan) {
        // The Scaffold's insets are applied to the NavHost through muatanAtas, so screens end
        // above the bottom bar instead of underneath it.
        Scaffold(
            containerColor = Color.Transparent,
            bottomBar = { NavBawah(NAV_SEKDES, rute) { pindahTab(nav, it) } },
        ) { pad ->
            val muatanAtas = Modifier
                .fillMaxSize()
                .padding(
                    top = pad.calculateTopPadding(),
                    bottom = pad.calculateBottomPadding(),
                )

            // "beranda" is also the fallback route above and the popUpTo target in pindahTab, so
            // all three must stay the same string.
            NavHost(nav, startDestination = "beranda", modifier = muatanAtas) {

                composable("beranda") { BerandaSekdes(pengguna, nav, keSurat, keWarga) }

                // Opening a letter pushes lihat/{id} on top of the riwayat tab rather than
                // switching tabs, so back returns to the list.
                composable("riwayat") { RiwayatSurat { nav.navigate("lihat/$it") } }
                // Adding a template opens editor/0, and tapping one opens its detail screen
                // instead of going straight into the editor.
                composable("template") {
                    DaftarTemplate(
                        segar = segarTemplate,
                        onBerubah = { segarTemplate++ },  // aktif/ubah/hapus → muat ulang
                        onTambah = { nav.navigate("editor/0") },
                        onTap = { nav.navigate("perincian/$it") })
                }
                composable("warga") { WargaLayar() }
                composable("laporan") { LaporanLayar(keSurat, keWarga) }
                // The account screen is not a tab; it is pushed from the home header and leaves by
                // popping back.
                composable("akun") { LayarAkun(pengguna, onKeluar) { nav.popBackStack() } }

                // After printing, lihat/{id} is pushed on top of cetak, so back from the letter
                // view lands on the wizard again.
                composable("cetak") {
                    LayarCetakManual(
                        onKembali = { nav.popBackStack() },
                        onTercetak = { nav.navigate("lihat/$it") },
                    )
                }

                // Lihat surat.
                composable(
                    "lihat/{id}",
                    arguments = listOf(navArgument("id") { type = NavType.IntType }),
                ) {
                    // If the id argument is absent, this destination draws nothing.
                    val id = it.arguments?.getInt("id") ?: return@composable
                    LihatPdfSurat(id) { nav.popBackStack() }
                }

                // Editor template; id 0 = template baru.
                composable(
                    "editor/{id}",
                    arguments = listOf(navArgument("id") { type = NavType.IntType }),
                ) {
                    // takeIf turns 0, or any value not above zero, into null, and null means a new
                    // template. For example, editor/0 gives idEdit = null and editor/12 gives
                    // idEdit = 12.
                    val id = it.arguments?.getInt("id")?.takeIf { v -> v > 0 }
                    // Saving and cancelling both pop back to the screen that opened the editor.
                    EditorTemplate(
                        idEdit = id,
                        onSelesai = { nav.popBackStack() },
                        onKembali = { nav.popBackStack() },
                    )
                }

                // Perincian template — tinjau dulu, baru "Ubah" masuk editor.
                composable(
                    "perincian/{id}",
                    arguments = listOf(navArgument("id") { type = NavType.IntType }),
                ) {
                    val id = it.arguments?.getInt("id") ?: return@composable
                    // Passing the counter lets the detail reload when it changes. Incrementing it
                    // here also makes the list reload once the user goes back.
                    AksiTemplate(id, nav, segarTemplate) { segarTemplate++ }
                }
            }  // end NavHost
            }  // end Scaffold content
        }  // end silang-menu provider
    }
}

/**
 * Standard bottom-tab navigation. Popping up to "beranda" with saveState keeps the stack at
 * beranda plus at most one tab. launchSingleTop stops a second tap on the same tab from stacking a
 * duplicate. restoreState brings back that tab's saved state when it is reopened; not for beranda,
 * where it would bring back the screens opened from beranda (cetak, lihat/{id}) instead of beranda.
 */
fun pindahTab(nav: NavHostController, rute: String) = nav.navigate(rute) {
    popUpTo("beranda") { saveState = true }
    launchSingleTop = true
    // For example, pindahTab(nav, "warga") restores the saved warga state, while pindahTab(nav,
    // "beranda") sets restoreState to false.
    restoreState = rute != "beranda"
}

/** Beranda Sekdes: salam, ringkasan hari ini, dan pintasan ke tab lain. */
@Composable
internal fun BerandaSekdes(
    pengguna: Pengguna,
    nav: NavHostController,
    keSurat: (FilterSurat) -> Unit,
    keWarga: (ArahWarga) -> Unit,
) {
    // The loader fetches Beranda from the "beranda" endpoint under the key "beranda". Its tarik
    // flag and tarikSegar() drive the pull-to-refresh wrapper below.
    val p = rememberPemuat(arrayOf("beranda")) { Api.ambil<Beranda>("beranda") }
    SegarTarik(tarik = p.tarik, segarkan = { p.tarikSegar() }) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
        ) {
            // b is null until the data arrives. The header is drawn outside TampilMuat so it
            // appears at once, and the village name is added to the subtitle only when b is
            // loaded.
            val b = p.data  // kepala menunggu data desa
            // Only the text before the first space of the user's name is shown; a name "X Y"
            // greets "X". The subtitle is the long date, followed by " · " and the village when it
            // is known.
            KepalaHalaman(
                judul = salam() + ", ${pengguna.nama.split(" ").first()}",
                sub = tanggalPanjang() + (b?.desa?.let { " · $it" } ?: ""),
                aksi = { TombolAkun(pengguna) { nav.navigate("akun") } },
            ) { RingkasKepala(b, keSurat) { nav.navigate("cetak") } }
            // Inside this block, b is the loaded, non-null Beranda and hides the nullable b above.
            TampilMuat(p) { b ->
                Column(
                    Modifier.fillMaxSize().padding(horizontal = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Each summary tile opens the Surat tab already filtered to the matching queue
                    // through keSurat.
                    Ringkas("Antrean menunggu", b.antrean.toString(),
                        hint = "Surat baru yang mampir dari kios") {
                        keSurat(FilterSurat.Antrean)
                    }
                    Ringkas("Menunggu TTE", b.menunggu.toString(),
                        hint = "Tinggal diberi tanda tangan elektronik") {
                        keSurat(FilterSurat.Menunggu)
                    }
                    KartuAksiBesar(Icons.Rounded.Print, "Cetak manual",
                        "Buat surat langsung di loket", "Mulai") {
                        nav.navigate("cetak")
                    }
                    // The letter card is drawn inside a Kartu container and gets the whole Beranda
                    // data.
                    Kartu(Modifier.fillMaxWidth()) { with(BerandaSuratKartu(b)) { invoke() } }
                    RingkasWarga(b, keWarga)
                }
            }
        }
    }
}

/**
 * A thin pass-through: every argument goes to KartuAksiBesarUmum in the same order, and latar
 * defaults to no brush.
 */
@Composable
fun KartuAksiBesar(
    ikon: ImageVector,
    judul: String,
    ket: String,
    tombol: String,
    latar: Brush? = null,
    onClick: () -> Unit,
) = KartuAksiBesarUmum(ikon, judul, ket, tombol, latar, onClick)

/** Aksi per-template: "Ubah" membuka editor (nav ke editor/{id}),
 *  sembunyikan/tampilkan di kios, dan hapus dengan konfirmasi. */
@Composable
internal fun AksiTemplate(id: Int, nav: NavHostController, segar: Int, onBerubah: () -> Unit) {
    // The message sink and the coroutine scope are handed to aksi, which runs the network calls
    // for the toggle and delete buttons.
    val pesan = LocalPesan.current
    val lingkup = rememberCoroutineScope()
    // This flag controls whether the delete confirmation dialog is shown.
    var konfirmasiHapus by remember { mutableStateOf(false) }

    // The template is loaded for id and loaded again whenever segar changes. The content receives
    // the template t and a segarkan callback that reloads only this view.
    LayarLihatTemplate(id, segar) { t, segarkan ->
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TombolUtama("Ubah", { nav.navigate("editor/${t.id}") },
                Modifier.weight(1f), Icons.Rounded.Edit)
            // The label, success message and icon all follow the current t.aktif. An active
            // template offers "Sembunyikan", a hidden one offers "Tampilkan".
            TombolKedua(
                label = if (t.aktif) "Sembunyikan" else "Tampilkan",
                onClick = {
                    lingkup.aksi(pesan,
                        sukses = if (t.aktif) "Template disembunyikan dari kios"
                        else "Template tampil di kios") {
                        // The POST to template/{id}/aktif flips visibility at the kiosk. Both
                        // refreshes run only after it returns; if it throws, the lines after it do
                        // not run.
                        Api.kirim<Template>("template/${t.id}/aktif")
                        segarkan(); onBerubah()
                    }
                },
                modifier = Modifier.weight(1f),
                ikon = if (t.aktif) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                tinggi = 56.dp,
            )
        }
        TombolKedua("Hapus template", { konfirmasiHapus = true },
            Modifier.fillMaxWidth(),
            warna = Warna.merah, ikon = Icons.Rounded.Delete)

        if (konfirmasiHapus) DialogKonfirmasi(
            judul = "Hapus template?",
            pesan = "\"${t.namaTemplate}\" akan dihapus dan tidak bisa dipilih " +
                "lagi di kios. Surat yang sudah dicetak tetap tersimpan.",
            labelYa = "Hapus",
            berbahaya = true,
            onYa = {
                lingkup.aksi(pesan, sukses = "Template dihapus") {
                    // Once the delete returns, the counter is bumped so the list reloads, and the
                    // detail is popped because its template no longer exists.
                    Api.hapus("template/${t.id}")
                    onBerubah(); nav.popBackStack()
                }
            },
            onTutup = { konfirmasiHapus = false },
        )
    }
}

/** Cetak manual ala loket: pilih warga → jenis surat → pratinjau → cetak. */
@Composable
internal fun LayarCetakManual(onKembali: () -> Unit, onTercetak: (Int) -> Unit) {
    // Step 1 picks a resident, step 2 picks a template, and any value from 3 up shows the preview.
    var langkah by remember { mutableIntStateOf(1) }  // 1 warga · 2 surat · 3 pratinjau
    var warga by remember { mutableStateOf<Penduduk?>(null) }
    var tpl by remember { mutableStateOf<Template?>(null) }
    val ctx = LocalContext.current
    val pesan = LocalPesan.current
    val lingkup = rememberCoroutineScope()
    // Kept as a MutableState object, not a delegate, because aksi receives the state itself to
    // mark the print as busy. The button reads .value.
    val sibuk = remember { mutableStateOf(false) }
    // Gestur balik setelah langkah pertama = mundur satu langkah;
    // di langkah pertama, keluar dari layar.
    BackHandler(langkah > 1) {
        langkah--
    }

    // Local copies of the delegated states let the null checks in step 3 smart-cast w and t to
    // non-null.
    val w = warga
    val t = tpl

    Column(Modifier.fillMaxSize()) {
        // Stepper tiga langkah di kepala halaman.
        KepalaHalaman(
            judul = "Cetak manual",
            sub = "Langkah $langkah dari 3",
            navigasi = { TombolKembali { if (langkah > 1) langkah-- else onKembali() } },
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip is active once its step has been reached. At step 2, for example, Warga
                // and Surat are lit and Cetak is dim. The first two chips show the chosen value
                // once there is one.
                ChipLangkah("Warga", w?.nama, aktif = langkah >= 1, Modifier.weight(1f))
                ChipLangkah("Surat", t?.jenisSurat, aktif = langkah >= 2, Modifier.weight(1f))
                ChipLangkah("Cetak", null, aktif = langkah >= 3, Modifier.weight(1f))
            }
        }

        Box(Modifier.weight(1f)) {
            when (langkah) {
                // Each pick stores the choice and moves on. Stepping back keeps the earlier choice
                // until a new pick replaces it.
                1 -> PilihWarga { warga = it; langkah = 2 }
                2 -> PilihTemplate { tpl = it; langkah = 3 }
                else -> if (w != null && t != null) {
                    // Keyed on both ids, so picking a different resident or template fetches a
                    // fresh HTML preview from surat/pratinjau.
                    val p = rememberPemuat(arrayOf(w.id, t.id)) {
                        Api.kirim<Html>("surat/pratinjau",
                            "penduduk_id" to w.id, "template_id" to t.id)
                    }
                    Column(Modifier.fillMaxSize().padding(18.dp)) {
                        Box(Modifier.weight(1f).fillMaxWidth()) {
                            TampilMuat(p) { Pratinjau(it.html) }
                        }
                        Spacer(Modifier.height(14.dp))
                        TombolUtama("Cetak & simpan",
                            onClick = {
                                lingkup.aksi(pesan, sibuk,
                                    sukses = "Surat tersimpan & dikirim ke printer") {
                                    // The letter is created first so its id exists. That id is
                                    // then sent to cetakSurat and then used to open the letter
                                    // view. If the creation call throws, nothing is printed and
                                    // there is no navigation.
                                    val r = Api.kirim<Dibuat>("surat",
                                        "penduduk_id" to w.id, "template_id" to t.id)
                                    cetakSurat(r.id, ctx)
                                    onTercetak(r.id)
                                }
                            },
                            Modifier.fillMaxWidth().navigationBarsPadding(),
                            ikon = Icons.Rounded.Print,
                            sibuk = sibuk.value, aktif = p.keadaan is Muat.Ok,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Active chips get a stronger white background (alpha 0.20 instead of 0.08). The value line shows
 * nilai, otherwise "…" for an active step and "–" for an inactive one.
 */
@Composable
private fun ChipLangkah(label: String, nilai: String?, aktif: Boolean, modifier: Modifier) =
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(if (aktif) 0.20f else 0.08f))
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(label, color = Color.White.copy(0.75f), style = MaterialTheme.typography.labelSmall)
        Text(nilai ?: if (aktif) "…" else "–", color = Color.White,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }

@Composable
private fun PilihWarga(onPilih: (Penduduk) -> Unit) {
    var q by remember { mutableStateOf("") }
    // The list is keyed on q, so each change to the search text starts paging again from the
    // "penduduk" endpoint, where hal is the page number requested.
    val d = rememberDaftar(arrayOf(q)) { hal -> Api.ambil<Halaman<Penduduk>>("penduduk", "q" to q, "hal" to hal) }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 40.dp)) {
        // The search field is the first list item, so it scrolls away with the results.
        item { Cari(q) { q = it } }
        // Kosong is shown when the search returns no residents, and tapping a row hands that
        // resident to onPilih.
        isiDaftar(d, { Kosong() }) { p -> BarisWarga(p) { onPilih(p) } }
    }
}

@Composable
private fun PilihTemplate(onPilih: (Template) -> Unit) {
    // Uses its own cache key, "tpl-manual", and loads every template from the "template" endpoint.
    val p = rememberPemuat(arrayOf("tpl-manual")) {
        Api.ambil<DaftarTemplate>("template")
    }
    TampilMuat(p) { d ->
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // An empty list shows Kosong. Rows are keyed by template id, so their state follows
            // the template, not its position.
            if (d.item.isEmpty()) item { Kosong() }
            items(d.item.size, key = { d.item[it].id }) { i ->
                val t = d.item[i]
                BarisTemplate(t) { onPilih(t) }
            }
        }
    }
}
