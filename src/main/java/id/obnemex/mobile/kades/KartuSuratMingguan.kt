/*
 * Renders a card body inside a column: a header with a bar-chart icon, a 10 dp gap, then a bar
 * chart fed the weekly figures from the given Beranda data.
 */
package id.obnemex.mobile.kades

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import id.obnemex.mobile.data.Beranda
import id.obnemex.mobile.ui.GrafikBatang
import id.obnemex.mobile.ui.KepalaKartu
import id.obnemex.mobile.ui.LocalAksen

@Composable
fun ColumnScope.KartuSuratMingguan(d: Beranda) {
    // The accent is read from the composition local, so it follows whatever value an enclosing
    // provider sets.
    KepalaKartu("Surat 7 hari terakhir", aksen = LocalAksen.current) {
        Icon(Icons.Rounded.BarChart, contentDescription = null)
    }
    Spacer(Modifier.height(10.dp))
    GrafikBatang(d.mingguan)
}
