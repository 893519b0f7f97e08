/*
 * Gives Compose screens a shared way to load data and show its state. aksi runs a one-off
 * suspending action, raises an optional busy flag and reports success or failure through a message
 * callback. rememberPemuat ties a Pemuat to the composition's coroutine scope and starts the first
 * fetch; TampilMuat and LayarMuat then draw a spinner, an error with retry, or the content,
 * depending on keadaan. rememberDaftar and isiDaftar do the same for a paged list, using a token
 * so that only the newest load writes results. It also has greeting, date and relative-time
 * formatters, plus Arahan, which hands a filter from one tab to another once.
 */
package id.obnemex.mobile.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.obnemex.mobile.data.Halaman
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.unit.Dp

/** Menampilkan pesan singkat kepada pengguna (snackbar ObnemexApp). */
val LocalPesan = staticCompositionLocalOf<(String) -> Unit> { {} }

/**
 * Menjalankan [blok] di thread utama; galat apa pun dilaporkan lewat [pesan], dan [sukses] (bila
 * ada) setelah berhasil. [sibuk] bernilai true selama berjalan.
 */
fun CoroutineScope.aksi(
    pesan: (String) -> Unit,
    sibuk: MutableState<Boolean>? = null,
    sukses: String? = null,
    blok: suspend () -> Unit,
): Job = launch(Dispatchers.Main) {
    // The flag is written on the main dispatcher because launch uses Dispatchers.Main, so Compose
    // state is only changed from the UI thread.
    sibuk?.value = true
    try {
        blok()
        // The success message is sent only when blok returns without throwing.
        sukses?.let(pesan)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that a cancelled job ends as cancelled and is not shown to
        // the user as an error message.
        throw e
    } catch (e: Exception) {
        // An exception with a null message still produces a generic text.
        pesan(e.message ?: "Terjadi kesalahan.")
    } finally {
        // The finally block clears the flag on success, on error and on cancellation, so a busy
        // indicator cannot stay on.
        sibuk?.value = false
    }
}

/** Keadaan muat satu permintaan. */
sealed class Muat<out T> {
    /**
     * This is the state before the first result arrives, and the only state that TampilMuat draws
     * as a spinner.
     */
    object Memuat : Muat<Nothing>()
    class Ok<T>(val data: T) : Muat<T>()
    /**
     * Holds only display text; the exception itself is not kept.
     */
    class Galat(val pesan: String) : Muat<Nothing>()
}

/** Data satu layar; saat tarik-segar data lama tetap tampil sampai yang baru tiba. */
class Pemuat<T> {
    /**
     * This is snapshot state, so any composable reading keadaan recomposes when a load replaces
     * it.
     */
    var keadaan by mutableStateOf<Muat<T>>(Muat.Memuat)
    /**
     * Returns null in both the Memuat and Galat states, so a null here does not tell loading apart
     * from failure.
     */
    val data: T? get() = (keadaan as? Muat.Ok<T>)?.data
    /**
     * Set to true by tarikSegar and reset by the loader once a result or error is stored;
     * LayarMuat passes it to SegarTarik as the refreshing flag.
     */
    var tarik by mutableStateOf(false)
    /**
     * Stays a no-op until rememberPemuat assigns it, so a Pemuat built directly, as in the tests,
     * never fetches and must have keadaan set by hand.
     */
    internal var muat: () -> Unit = {}

    /**
     * keadaan is not reset to Memuat here, so an Ok result keeps showing until the new fetch
     * replaces it with Ok or Galat.
     */
    fun tarikSegar() {
        tarik = true
        muat()
    }
}

@Composable
fun <T> rememberPemuat(kunci: Array<out Any?>, ambil: suspend () -> T): Pemuat<T> {
    // One Pemuat is kept per set of keys; changing any key gives a fresh instance that starts
    // again in Memuat.
    val p = remember(*kunci) { Pemuat<T>() }
    val lingkup = rememberCoroutineScope()
    // Through the updated state, the launched coroutine always calls the newest ambil without
    // recreating p or restarting the effect.
    val a by rememberUpdatedState(ambil)
    // This is reassigned on every recomposition. Earlier loads are not cancelled, so when two
    // overlap, the one that finishes last sets keadaan.
    p.muat = {
        lingkup.launch {
            // keadaan changes only after the fetch ends, which keeps old data visible while a
            // refresh is running.
            p.keadaan = try {
                Muat.Ok(a())
            } catch (e: CancellationException) {
                // When the scope is cancelled, for example when the composable leaves, the line
                // that resets tarik below is skipped.
                throw e
            } catch (e: Exception) {
                Muat.Galat(e.message ?: "Gagal memuat.")
            }
            p.tarik = false
        }
    }
    // The effect is keyed on p, so the first load runs once per Pemuat instance, and again
    // whenever new keys create a new one.
    LaunchedEffect(p) { p.muat() }
    return p
}

/** Memuat → pemintal; galat → pesan + "Coba lagi"; ok → [isi]. */
@Composable
fun <T> TampilMuat(p: Pemuat<T>, isi: @Composable (T) -> Unit) {
    // The when covers all three subclasses of the sealed Muat, so a new state would have to be
    // added here too.
    when (val k = p.keadaan) {
        is Muat.Memuat -> Memuat()
        is Muat.Galat -> GalatMuat(k.pesan) { p.tarikSegar() }
        is Muat.Ok -> isi(k.data)
    }
}

/**
 * Used both by TampilMuat and by isiDaftar for a failed page load.
 */
@Composable
private fun GalatMuat(pesan: String, ulang: () -> Unit) =
    Column(Modifier.fillMaxWidth().padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Kosong(Icons.Rounded.CloudOff, "Gagal memuat", pesan)
        TombolKedua("Coba lagi", ulang)
    }

/**
 * Layar bergulir: kepala halaman, lalu [isi] setelah [p] termuat (ruang [bawah] untuk NavBawah).
 * [segarkan] null = tanpa tarik-segar (layar berisian, agar isian tak hilang).
 */
@Composable
fun <T> LayarMuat(
    p: Pemuat<T>, judul: String, sub: String? = null, navigasi: (@Composable () -> Unit)? = null,
    aksi: (@Composable () -> Unit)? = null, segarkan: (() -> Unit)? = { p.tarikSegar() }, bawah: Dp = 110.dp,
    isi: @Composable ColumnScope.(T) -> Unit,
) {
    // Built as a lambda so the same content can be wrapped by SegarTarik or composed directly.
    val layar = @Composable {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            KepalaHalaman(judul, sub, navigasi, aksi)
            // Only the loaded content gets the bottom padding bawah; the header stays visible in
            // every load state.
            TampilMuat(p) { Column(Modifier.padding(18.dp, 18.dp, 18.dp, bawah), Arrangement.spacedBy(14.dp)) { isi(it) } }
        }
    }
    // By default segarkan calls p.tarikSegar; passing null removes pull-to-refresh completely.
    if (segarkan != null) SegarTarik(p.tarik, segarkan, layar) else layar()
}

/** Daftar berhalaman: [ambil] dipanggil per halaman (mulai 1); kunci baru = mulai dari awal. */
@Composable
fun <T : Any> rememberDaftar(kunci: Array<out Any?>, ambil: suspend (Int) -> Halaman<T>): DaftarBerhalaman<T> {
    // One list object is kept per set of keys; new keys create an empty one, and its effect below
    // loads page 1.
    val d = remember(*kunci) { DaftarBerhalaman<T>() }
    val lingkup = rememberCoroutineScope()
    val a by rememberUpdatedState(ambil)
    // Keyed on d, this block runs once per list, so muat, segarkan and berikut are created only
    // once; they still call the newest ambil through a.
    remember(d) {
        fun muat(hal: Int) {
            // Token menandai muatan terbaru; hasil muatan lama yang tersusul dibuang.
            val token = ++d.token
            // Only one load runs at a time; the token is raised before this cancel, so the
            // cancelled job cannot clear the new load's flags.
            d.pekerjaan?.cancel()
            d.memuat = true
            d.galat = null
            d.pekerjaan = lingkup.launch {
                try {
                    val h = a(hal)
                    if (token != d.token) return@launch
                    // Page 1 replaces the list, and every later page is appended to it.
                    if (hal == 1) d.item.clear()
                    d.item.addAll(h.item)
                    d.total = h.total
                    d.hal = hal
                    // Example: total 25, and page 1 returns 10 items, so 10 < 25 gives true. An
                    // empty page stops paging even when the total is higher.
                    d.lagi = d.item.size < h.total && h.item.isNotEmpty()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A superseded load's error is dropped, so it cannot overwrite the current
                    // state.
                    if (token == d.token) d.galat = e.message ?: "Gagal memuat."
                } finally {
                    // Only the newest load clears the loading and pull flags.
                    if (token == d.token) { d.memuat = false; d.tarik = false }
                }
            }
        }
        d.segarkan = { muat(1) }
        // If no pages remain or a load is running, this does nothing, so repeated calls from the
        // last row do not pile up requests.
        d.berikut = { if (d.lagi && !d.memuat) muat(d.hal + 1) }
    }
    // Runs once per list instance and loads page 1.
    LaunchedEffect(d) { d.segarkan() }
    return d
}

/** Baris-baris [d]; baris terakhir yang tampil memuat halaman berikutnya. */
fun <T : Any> LazyListScope.isiDaftar(
    d: DaftarBerhalaman<T>,
    kosong: @Composable () -> Unit,
    baris: @Composable (T) -> Unit,
) {
    // Rows are read by index from d.item, so appending a page adds rows without rebuilding the
    // earlier ones.
    items(d.item.size) { i ->
        if (i == d.item.size - 1) LaunchedEffect(d.item.size) { d.berikut() }
        baris(d.item[i])
    }
    // The local copy lets the compiler treat the value as non-null inside the branch.
    val g = d.galat
    // The footer shows at most one of these, in order: error, then spinner, then the empty view.
    // The empty view shows only when the list is empty, nothing is loading and there is no error.
    when {
        g != null -> item { GalatMuat(g) { d.segarkan() } }
        d.memuat -> item { Memuat() }
        d.item.isEmpty() -> item { kosong() }
    }
}

/**
 * Day and month names in tanggalPanjang come out in Indonesian.
 */
private val ID = Locale("id", "ID")

/**
 * Uses the device's local hour. Hours 18 to 23 and 0 to 3 fall into the final evening/night
 * greeting.
 */
fun salam(): String = when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
    in 4..10 -> "Selamat pagi"
    in 11..14 -> "Selamat siang"
    in 15..17 -> "Selamat sore"
    else -> "Selamat malam"
}

/**
 * Writes the full weekday and month names for the current moment, in the device's time zone.
 */
fun tanggalPanjang(): String = SimpleDateFormat("EEEE, d MMMM yyyy", ID).format(System.currentTimeMillis())

/** "yyyy-MM-dd HH:mm:ss" → "baru saja", "5 menit lalu", "2 jam lalu", "3 hari lalu". */
fun waktuRelatif(s: String?): String {
    // A null string or one that cannot be parsed gives "belum pernah". Parsing uses the device's
    // time zone.
    val t = s?.let { runCatching { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", ID).parse(it) }.getOrNull() }
        ?: return "belum pernah"
    // Integer division rounds down: 90 seconds gives 1 minute. A time in the future gives a
    // negative number and so "baru saja".
    val menit = (System.currentTimeMillis() - t.time) / 60_000
    return when {
        menit < 1 -> "baru saja"
        menit < 60 -> "$menit menit lalu"
        // Example: 150 minutes gives "2 jam lalu", and 3000 minutes, below, gives "2 hari lalu".
        menit < 60 * 24 -> "${menit / 60} jam lalu"
        else -> "${menit / (60 * 24)} hari lalu"
    }
}

/** Saringan daftar surat menurut status. */
enum class FilterSurat(val label: String, val status: String?) {
    /**
     * A null status means no filtering, which is what Semua uses.
     */
    Semua("Semua", null), Antrean("Antrean", "antrean"), Menunggu("Menunggu TTE", "menunggu"),
    Selesai("Selesai", "selesai"),
}

/** Saringan daftar warga menurut jenis kelamin. */
enum class ArahWarga(val label: String, val jk: String?) {
    /**
     * jk holds the code sent for the filter; Semua has null, meaning no filter.
     */
    Semua("Semua", null), Laki("Laki-laki", "L"), Perempuan("Perempuan", "P"),
}

/** Saringan titipan antar-tab: tab tujuan membacanya sekali lalu mengosongkannya. */
class Arahan {
    var surat: FilterSurat? = null
    var warga: ArahWarga? = null

    /**
     * also returns the old value and then clears the field, so a second read gives null until a
     * new filter is set.
     */
    fun ambilSurat(): FilterSurat? = surat.also { surat = null }
    fun ambilWarga(): ArahWarga? = warga.also { warga = null }
}

/**
 * A screen without a provider gets the default Arahan from this factory.
 */
val LocalArahan = staticCompositionLocalOf { Arahan() }
