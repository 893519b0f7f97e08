/*
 * Shared Compose building blocks for the app's screens. They cover gradient headers, white cards,
 * buttons, a confirm dialog, badges, text fields, empty and loading states, avatars, a weekly bar
 * chart, one-shot entry animations and a bottom navigation bar. Most pieces read their accent from
 * LocalAksen.current, so a screen that provides another accent recolors buttons, bars, spinners
 * and nav highlights without passing colors around. Kartu and KartuAksiBesarUmum chain their
 * modifiers as shadow, clip, background, click handler, then inner padding. The animation
 * modifiers run once per entry into composition and then stop.
 */
package id.obnemex.mobile.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.TrendingUp
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import id.obnemex.mobile.data.Harian
import java.time.LocalDate
import kotlinx.coroutines.delay

private val Putih = Color.White
/**
 * Composable getter, so each use reads typography from the current MaterialTheme.
 */
private val tipo @Composable get() = MaterialTheme.typography

/** Kepala bergradasi; [isi] di bawah judul. */
@Composable
fun KepalaHalaman(
    judul: String, sub: String? = null, navigasi: (@Composable () -> Unit)? = null,
    aksi: (@Composable () -> Unit)? = null, isi: @Composable ColumnScope.() -> Unit = {},
) = Column(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp))
        .background(Warna.gradasiUtama).statusBarsPadding().padding(18.dp),
    Arrangement.spacedBy(14.dp),
) {
    // Header row: an optional navigation slot, then the title block taking all spare width through
    // weight(1f), then the optional action slot pushed to the end.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 10dp gap exists only when a navigation slot is given, so titles without one start at
        // the padding edge.
        navigasi?.let { Box(Modifier.padding(end = 10.dp)) { it() } }
        Column(Modifier.weight(1f)) {
            Text(judul, color = Putih, style = tipo.titleLarge, fontWeight = FontWeight.Bold)
            // The 85% white subtitle is skipped when sub is null, leaving a single title line.
            sub?.let { Text(it, color = Putih.copy(.85f), style = tipo.bodyMedium) }
        }
        aksi?.invoke()
    }
    // Extra header content goes below the title row, 14dp apart through the column's spacedBy.
    isi()
}

@Composable
fun KepalaKartu(judul: String, aksen: Color = LocalAksen.current, ikon: @Composable () -> Unit = {}) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(aksen.copy(.12f)), Alignment.Center) {
            // Providing LocalContentColor makes an Icon inside ikon without an explicit tint take
            // the accent color.
            CompositionLocalProvider(LocalContentColor provides aksen, content = ikon)
        }
        Text(judul, Modifier.padding(start = 10.dp), style = tipo.titleMedium)
    }

/** Kartu putih berbayang. */
@Composable
fun Kartu(
    modifier: Modifier = Modifier, bayangan: Dp = 10.dp, radius: Dp = 22.dp, padding: Dp = 18.dp,
    onClick: (() -> Unit)? = null, isi: @Composable ColumnScope.() -> Unit,
) {
    // The shadow comes before the clip, so it is drawn outside the rounded shape instead of being
    // cut off. The clip comes before the background, so the white fill is rounded.
    val m = modifier.bayangan(radius, bayangan, Warna.malam.copy(.2f)).clip(RoundedCornerShape(radius)).background(Putih)
    // The click handler wraps the modifier before padding, so the whole card, padding included, is
    // the tap target; without onClick the card is not clickable.
    Column((if (onClick != null) tekan(m, onClick) else m).padding(padding), content = isi)
}

/**
 * Seven three-letter day labels with "Sen" at index 0, matching DayOfWeek.ordinal where Monday is
 * 0.
 */
private val HARI = "SenSelRabKamJumSabMin".chunked(3)

/** Batang per hari: jumlah di atas, hari di bawah. */
@Composable
fun GrafikBatang(mingguan: List<Harian>) {
    // maks is at least 1, so an all-zero week never divides by zero; an empty list yields maks 1
    // and draws no bars.
    val maks = maxOf(1, mingguan.maxOfOrNull { it.jumlah } ?: 0)
    // Bottom alignment makes bars of different heights rise from one baseline, and each day gets
    // an equal weight(1f) column.
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Bottom) {
        mingguan.forEach { h ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("${h.jumlah}", color = Warna.teks2, style = tipo.labelMedium)
                // Bar height is a 4dp stub plus a share of 96dp. With maks 6, a day of 3 gives 4 +
                // 48 = 52dp, a day of 0 only the stub, and the busiest day reaches 100dp.
                Box(Modifier.padding(vertical = 4.dp).fillMaxWidth().height(4.dp + 96.dp * h.jumlah / maks)
                    .clip(RoundedCornerShape(8.dp)).background(LocalAksen.current))
                // tanggal is parsed as an ISO date: a Wednesday gives ordinal 2 and "Rab", while a
                // parse failure leaves the label empty instead of throwing.
                Text(runCatching { HARI[LocalDate.parse(h.tanggal).dayOfWeek.ordinal] }.getOrDefault(""),
                    color = Warna.redup, style = tipo.labelSmall)
            }
        }
    }
}

@Composable
private fun IsiTombol(label: String, ikon: ImageVector?) {
    ikon?.let { Icon(it, null, Modifier.padding(end = 8.dp).size(18.dp)) }
    Text(label)
}

/**
 * Enabled only when aktif is true and sibuk is false, so a busy action cannot be tapped again; the
 * container takes the accent color.
 */
@Composable
fun TombolUtama(
    label: String, onClick: () -> Unit, modifier: Modifier = Modifier, ikon: ImageVector? = null,
    sibuk: Boolean = false, aktif: Boolean = true,
) = Button(onClick, modifier.height(52.dp), aktif && !sibuk, RoundedCornerShape(16.dp),
    ButtonDefaults.buttonColors(LocalAksen.current)) {
    // While busy, a 20dp spinner replaces both label and icon.
    if (sibuk) CircularProgressIndicator(Modifier.size(20.dp), LocalAksen.current, 2.dp) else IsiTombol(label, ikon)
}

/**
 * White container with text and icon in warna, outlined at 35% of the same color; the height
 * defaults to 52dp like TombolUtama.
 */
@Composable
fun TombolKedua(
    label: String, onClick: () -> Unit, modifier: Modifier = Modifier, ikon: ImageVector? = null,
    warna: Color = Warna.biru, tinggi: Dp = 52.dp,
) = Button(onClick, modifier.height(tinggi), shape = RoundedCornerShape(16.dp),
    colors = ButtonDefaults.buttonColors(Putih, warna), border = BorderStroke(1.dp, warna.copy(.35f))) {
    IsiTombol(label, ikon)
}

@Composable
fun TombolKembali(onClick: () -> Unit) = TombolKaca(Icons.AutoMirrored.Rounded.ArrowBack, "Kembali", onClick)

/** Tombol ikon di atas gradasi. */
@Composable
fun TombolKaca(ikon: ImageVector, deskripsi: String, onClick: () -> Unit) =
    IconButton(onClick, Modifier.background(Putih.copy(.18f), CircleShape)) { Icon(ikon, deskripsi, tint = Putih) }

/**
 * Confirm runs onYa and then onTutup, so the dialog closes after the action. Tapping outside,
 * pressing back or choosing "Batal" runs only onTutup. berbahaya turns the confirm label red.
 */
@Composable
fun DialogKonfirmasi(
    judul: String, pesan: String, labelYa: String, berbahaya: Boolean = false,
    onYa: () -> Unit, onTutup: () -> Unit,
) = AlertDialog(
    onTutup,
    { TextButton({ onYa(); onTutup() }) { Text(labelYa, color = if (berbahaya) Warna.merah else LocalAksen.current) } },
    dismissButton = { TextButton(onTutup) { Text("Batal") } },
    title = { Text(judul) },
    text = { Text(pesan) },
)

/**
 * latar falls back to the main gradient when null. tekan wraps the whole row before its padding,
 * so every part of the row takes the click.
 */
@Composable
fun KartuAksiBesarUmum(ikon: ImageVector, judul: String, ket: String, tombol: String, latar: Brush?, onClick: () -> Unit) =
    Row(
        tekan(Modifier.fillMaxWidth().bayangan(22.dp, 10.dp, Warna.biru).clip(RoundedCornerShape(22.dp))
            .background(latar ?: Warna.gradasiUtama), onClick).padding(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Padding comes after the clip and background, so the 20% white circle is drawn around the
        // icon with 12dp to spare.
        Icon(ikon, null, Modifier.clip(CircleShape).background(Putih.copy(.2f)).padding(12.dp), Putih)
        Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
            Text(judul, color = Putih, style = tipo.titleMedium)
            Text(ket, color = Putih.copy(.85f), style = tipo.bodySmall)
        }
        // This white pill with blue text only draws; it has no click handler of its own.
        Text(tombol, Modifier.clip(CircleShape).background(Putih).padding(14.dp, 8.dp), Warna.biru)
    }

@Composable
fun Lencana(teks: String, warna: Color, latar: Color, ikon: ImageVector? = null) =
    Row(Modifier.clip(CircleShape).background(latar).padding(10.dp, 5.dp), verticalAlignment = Alignment.CenterVertically) {
        ikon?.let { Icon(it, null, Modifier.padding(end = 5.dp).size(14.dp), warna) }
        Text(teks, color = warna, style = tipo.labelMedium)
    }

/**
 * sandi overrides keyboardType: it masks input with PasswordVisualTransformation and requests the
 * password keyboard. Without ikon the leading slot is null, so no space is reserved for it.
 */
@Composable
fun FieldTeks(
    nilai: String, onUbah: (String) -> Unit, label: String, modifier: Modifier = Modifier.fillMaxWidth(),
    ikon: ImageVector? = null, sandi: Boolean = false, keyboardType: KeyboardType = KeyboardType.Text,
    satuBaris: Boolean = true,
) = OutlinedTextField(
    nilai, onUbah, modifier, label = { Text(label) }, leadingIcon = ikon?.let { { Icon(it, null) } },
    visualTransformation = if (sandi) PasswordVisualTransformation() else VisualTransformation.None,
    keyboardOptions = KeyboardOptions(keyboardType = if (sandi) KeyboardType.Password else keyboardType),
    singleLine = satuBaris, shape = RoundedCornerShape(14.dp),
)

@Composable
fun KotakCatatan(teks: String, ikon: ImageVector, warna: Color, latar: Color) = Row(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(latar).padding(12.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    Icon(ikon, null, Modifier.padding(end = 8.dp).size(18.dp), warna)
    Text(teks, color = warna, style = tipo.bodyMedium)
}

/**
 * Centers its content both ways in all available space, inside 32dp padding; Kosong and Memuat
 * build on it.
 */
@Composable
private fun Tengah(isi: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxSize().padding(32.dp), Arrangement.Center, Alignment.CenterHorizontally, isi)

@Composable
fun Kosong(ikon: ImageVector = Icons.Rounded.Inbox, judul: String = "Belum ada data", ket: String? = null) = Tengah {
    Icon(ikon, null, Modifier.size(48.dp), Warna.redup)
    Text(judul, Modifier.padding(top = 10.dp), Warna.teks2, style = tipo.titleMedium)
    // The explanation appears only when ket is non-null and is centered across its lines.
    ket?.let { Text(it, color = Warna.redup, style = tipo.bodySmall, textAlign = TextAlign.Center) }
}

@Composable
fun Memuat(teks: String = "Memuat…") = Tengah {
    CircularProgressIndicator(color = LocalAksen.current)
    Text(teks, Modifier.padding(top = 12.dp), Warna.redup)
}

/** Inisial, foto di atasnya bila ada. */
@Composable
fun Avatar(nama: String, ukuran: Dp, url: String? = null) =
    Box(Modifier.size(ukuran).clip(CircleShape).background(Warna.biru100), Alignment.Center) {
        // Initials are drawn first at 38% of the avatar size, so 40dp gives 15.2sp. Whatever
        // LapisFoto draws sits above them, since later Box children are drawn on top.
        Text(inisial(nama), color = Warna.biru, fontWeight = FontWeight.ExtraBold,
            fontSize = (ukuran.value * .38f).sp, fontFamily = jakarta)
        LapisFoto(url)
    }

/**
 * Null becomes an empty string, and dropping blank pieces ignores repeated spaces. The first
 * letter of at most two words is uppercased, so "kepala desa baru" gives "KD", and an empty or
 * blank name gives "?".
 */
fun inisial(nama: String?): String =
    (nama ?: "").split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }.ifEmpty { "?" }

fun tekan(modifier: Modifier, onClick: () -> Unit): Modifier = modifier.clickable(onClick = onClick)


/** Lingkaran tembus pandang penghias latar. */
@Composable
fun LatarHidup(modifier: Modifier) {
    // Circle sizes and centers are fractions of the canvas, so the pattern scales with whatever
    // size the modifier gives it.
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        drawCircle(Putih.copy(.10f), w * .4f, Offset(w * .2f, h * .15f))
        drawCircle(Putih.copy(.08f), w * .25f, Offset(w * .9f, h * .55f))
        // This center lies on the bottom edge, so only the upper half shows. Opacity falls from
        // 10% to 6% across the three circles.
        drawCircle(Putih.copy(.06f), w * .3f, Offset(w * .5f, h))
    }
}

/** Naik pelan ke tempatnya saat tampil. */
fun Modifier.melayang() = composed {
    val y by sekali(600)
    // y runs 0 → 1 over 600 ms, so the offset shrinks from 8dp to 0, converted to pixels through
    // density; at y = 0.5 the content sits 4dp low.
    graphicsLayer { translationY = (1 - y) * 8 * density }
}

/** Nilai 0 → 1 satu kali sepanjang [ms] (bukan animasi tanpa akhir, agar layar bisa diam). */
@Composable
private fun sekali(ms: Int): State<Float> {
    // Remembered, so recompositions keep the current progress instead of restarting it.
    val a = remember { Animatable(0f) }
    // Keyed on Unit, the effect starts once when the caller enters composition and is not
    // relaunched on recomposition. Once the value reaches 1 nothing keeps running.
    LaunchedEffect(Unit) { a.animateTo(1f, tween(ms)) }
    return a.asState()
}

fun Modifier.bayangan(radius: Dp, elevasi: Dp, warna: Color) =
    shadow(elevasi, RoundedCornerShape(radius), ambientColor = warna, spotColor = warna)

/** Memudar masuk, ditunda menurut [i]. */
fun Modifier.muncul(i: Int) = composed {
    val a = remember { Animatable(0f) }
    // Staggered start: index i waits i × 60 ms, so item 5 begins after 300 ms and settles after
    // 650 ms.
    LaunchedEffect(Unit) { delay(i * 60L); a.animateTo(1f, tween(350)) }
    // One value drives both the fade and the 24dp upward slide. The lambda form of graphicsLayer
    // reads it in the layer block, so progress changes update the layer without a new layout.
    graphicsLayer { alpha = a.value; translationY = (1 - a.value) * 24 * density }
}

/**
 * The refresh indicator shows while tarik is true, and segarkan is called when the user pulls.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SegarTarik(tarik: Boolean, segarkan: () -> Unit, isi: @Composable () -> Unit) =
    PullToRefreshBox(tarik, segarkan, Modifier.fillMaxSize()) { isi() }

@Composable
fun Miring(warna: Color) = Icon(Icons.AutoMirrored.Rounded.TrendingUp, null, tint = warna)

/**
 * rute is both the identity compared for selection and the value passed to onPilih.
 */
data class ItemNav(val rute: String, val label: String, val ikon: ImageVector)

/**
 * An item is selected when its rute equals the current rute; a null rute selects none.
 */
@Composable
fun NavBawah(item: List<ItemNav>, rute: String?, onPilih: (String) -> Unit) = NavigationBar(containerColor = Putih) {
    val a = LocalAksen.current
    item.forEach {
        // The selected icon and text use the accent, with a 12% accent indicator behind them;
        // labels stay on one line.
        NavigationBarItem(it.rute == rute, { onPilih(it.rute) }, { Icon(it.ikon, null) }, label = { Text(it.label, maxLines = 1, style = tipo.labelSmall) },
            colors = NavigationBarItemDefaults.colors(a, a, a.copy(.12f)))
    }
}

/** Argumen "{id}" berupa String; [idRute] membacanya sebagai Int. */
fun NavGraphBuilder.layar(rute: String, nav: NavHostController, isi: @Composable (NavBackStackEntry) -> Unit) =
    composable(rute) { isi(it) }

/** Argumen "{id}" rute ini sebagai Int (0 bila tak ada). */
val NavBackStackEntry.idRute get() = arguments?.getString("id")?.toIntOrNull() ?: 0
