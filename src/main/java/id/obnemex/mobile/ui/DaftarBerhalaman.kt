package id.obnemex.mobile.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Job

/**
 * State for one paged list. segarkan and berikut do nothing until they are assigned.
 */
class DaftarBerhalaman<T : Any> {
    /** Item yang sudah tampil di layar. */
    val item: SnapshotStateList<T> = mutableStateListOf()

    /** Total item di server untuk filter saat ini. */
    var total by mutableIntStateOf(0)

    /** Masih ada halaman berikutnya untuk dimuat? */
    var lagi by mutableStateOf(false)

    /** Sedang memuat halaman berikutnya? */
    var memuat by mutableStateOf(false)

    var galat by mutableStateOf<String?>(null)

    /** Halaman terakhir yang sudah dimuat. */
    var hal by mutableIntStateOf(0)

    var ekstra: List<String> by mutableStateOf(emptyList())

    // Token dan job pemuatan yang sedang berjalan.
    internal var token = 0
    /**
     * Null until a load job is assigned.
     */
    internal var pekerjaan: Job? = null

    /** Aksi muat ulang daftar. */
    var segarkan: () -> Unit = {}

    /** Tandai tarik-segar lalu muat ulang. */
    fun tarikSegar() {
        // Set before segarkan runs, so the reload can tell it came from a pull-to-refresh.
        tarik = true
        segarkan()
    }

    /** Muat halaman berikutnya. */
    var berikut: () -> Unit = {}

    /** Penanda muat ulang lewat tarik-segar. */
    var tarik by mutableStateOf(false)
}
