/*
 * Fills a column with a device-status card: a green-accented header, then either a loading message
 * or status rows for kiosks followed by accounts, each drawn by BarisStatus with its online and
 * active flags.
 */
package id.obnemex.mobile.kades

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.TabletAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import id.obnemex.mobile.data.Perangkat
import id.obnemex.mobile.ui.KepalaKartu
import id.obnemex.mobile.ui.Pemuat
import id.obnemex.mobile.ui.Warna
import id.obnemex.mobile.ui.waktuRelatif

@Composable
internal fun ColumnScope.PerangkatKartuContent(perangkat: Pemuat<Perangkat>) {
    KepalaKartu("Kios & sekdes", aksen = Warna.hijau) {
        Icon(Icons.Rounded.Devices, contentDescription = null)
    }
    val pr = perangkat.data
    if (pr == null) {
        Text("Memuat status…", color = Warna.redup, modifier = Modifier.padding(vertical = 8.dp))
        // Returning early leaves only the header and loading text until the loader holds data.
        return
    }
    // Only the first three kiosks and accounts are listed
    pr.kios.take(3).forEach {
        BarisStatus(
            Icons.Rounded.TabletAndroid, it.kode,
            if (it.teraktivasi) "${it.suratHariIni} surat hari ini · ${waktuRelatif(it.lastSeen)}" else "Belum diaktivasi",
            it.online, it.aktif,
        )
    }
    pr.akun.take(3).forEach {
        BarisStatus(
            Icons.Rounded.PhoneAndroid, it.nama,
            it.peran + (it.lastSeen?.let { s -> " · ${waktuRelatif(s)}" } ?: ""),
            it.online, it.aktif,
        )
    }
    // Tested on the full lists, so this shows only when both are truly empty.
    if (pr.kios.isEmpty() && pr.akun.isEmpty()) {
        Text("Belum ada perangkat.", color = Warna.redup)
    }
}
