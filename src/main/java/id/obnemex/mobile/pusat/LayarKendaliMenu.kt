/*
 * Fills an add menu with two entries that share one click pattern: close the menu through
 * menuTambah, then put a newly built object into one of two form states. All three MutableState
 * objects are passed in by the caller, so these writes change state the caller holds.
 */
package id.obnemex.mobile.pusat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import id.obnemex.mobile.data.Akun
import id.obnemex.mobile.data.Kios
import id.obnemex.mobile.ui.Emas
import id.obnemex.mobile.ui.Ikon

internal class LayarKendaliMenu(
    private val menuTambah: MutableState<Boolean>,
    private val formKios: MutableState<Kios?>,
    private val formAkun: MutableState<Akun?>
) {
    @Composable
    operator fun invoke(dropdownMenu: ColumnScope) {
        DropdownMenuItem(
            text = { Text("Tambah kios") },
            onClick = remember { { menuTambah.value = false; formKios.value = Kios() } },
            leadingIcon = { Icon(Ikon.Kios, null, tint = Emas, modifier = Modifier.size(18.dp)) }
        )
        // This entry follows the same pattern as the first, but it builds the new Akun with peran
        // set to "sekdes" and leaves every other argument at its default.
        DropdownMenuItem(
            text = { Text("Tambah akun admin kios") },
            onClick = remember { { menuTambah.value = false; formAkun.value = Akun(peran = "sekdes") } },
            leadingIcon = { Icon(Ikon.Tambah, null, tint = Emas, modifier = Modifier.size(18.dp)) }
        )
    }
}
