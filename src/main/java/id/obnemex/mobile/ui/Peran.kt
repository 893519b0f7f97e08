/*
 * Maps the signed-in user's role from Sesi to a display title, description and icon, computed
 * again on every read so they follow session changes.
 */
package id.obnemex.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material.icons.rounded.Create
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material.icons.rounded.Timeline
import androidx.compose.ui.graphics.vector.ImageVector
import id.obnemex.mobile.data.Sesi

object Peran {
    /**
     * With no signed-in user this is an empty string, which every check below sends to its
     * fallback branch.
     */
    private val role: String get() = Sesi.pengguna?.role ?: ""

    /**
     * "sekdes" and "admin" share one title, and any unlisted role gets the generic default.
     */
    val judul: String
        get() = when (role) {
            "kades" -> "Kepala Desa"
            "sekdes", "admin" -> "Sekretaris Desa"
            "admin_pusat" -> "Admin Kabupaten"
            "kios" -> "Kios Layanan Mandiri"
            else -> "Petugas Desa"
        }

    /**
     * Only "kios" gets its own text, and every other role shares the general description.
     */
    val keterangan: String
        get() = if (role == "kios")
            "Cetak surat & cek bantuan sosial secara mandiri"
        else
            "Satu aplikasi untuk sekretaris desa, kepala desa, dan admin kabupaten. Menu menyesuaikan akun Anda."

    val ikon: ImageVector
        get() = when (role) {
            "kades" -> Icons.Rounded.Timeline
            "sekdes", "admin" -> Icons.Rounded.Create
            "admin_pusat" -> Icons.Rounded.AdminPanelSettings
            "kios" -> Icons.Rounded.Storefront
            else -> Icons.Rounded.Badge
        }
}
