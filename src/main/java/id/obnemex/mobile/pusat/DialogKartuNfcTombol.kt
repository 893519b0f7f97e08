/*
 * Renders a save TextButton whose click passes the entered uid and the caller-owned sibuk and
 * galat states to dialogKartuNfcSimpan.
 */
package id.obnemex.mobile.pusat

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import id.obnemex.mobile.data.Penduduk
import kotlinx.coroutines.CoroutineScope

@Composable
fun DialogKartuNfcTombol(
    lingkup: CoroutineScope,
    w: Penduduk,
    pesan: (String) -> Unit,
    onBerubah: () -> Unit,
    onTutup: () -> Unit,
    sibuk: MutableState<Boolean>,
    uid: MutableState<String>,
    galat: MutableState<String>
) {
    // The remember keys leave out sibuk, uid and galat, but the lambda reads uid.value only when
    // clicked, so it saves the current text, not the value from creation.
    val onKlik = remember(lingkup, w, pesan, onBerubah, onTutup) {
        {
            dialogKartuNfcSimpan(lingkup, sibuk, galat, w, pesan, onBerubah, onTutup, uid.value)
        }
    }
    // Tombol aktif bila UID minimal 4 karakter dan tidak sedang menyimpan.
    val enabled = uid.value.length >= 4 && !sibuk.value
    TextButton(onKlik, enabled = enabled, content = isiTombolSimpan)
}
