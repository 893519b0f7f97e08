/*
 * Renders the body of a chart card: a header whose accent colour comes from the surrounding
 * LocalAksen value, a 10 dp gap, and then a bar chart built from the data object passed to the
 * constructor.
 */
package id.obnemex.mobile.pusat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import id.obnemex.mobile.data.Beranda
import id.obnemex.mobile.ui.GrafikBatang
import id.obnemex.mobile.ui.Ikon
import id.obnemex.mobile.ui.KepalaKartu
import id.obnemex.mobile.ui.LocalAksen

internal class BerandaPusatGrafikKartu(private val d: Beranda) {
    @Composable
    operator fun invoke(kartu: ColumnScope) {
        // The accent is read from the composition local each time this composes, so the header
        // follows whatever LocalAksen the caller's tree provides.
        KepalaKartu("Surat 7 hari terakhir", aksen = LocalAksen.current, ikon = { Icon(Ikon.Grafik, null) })
        Spacer(Modifier.height(10.dp))
        // The bars are drawn straight from d.mingguan, with no filtering or reordering here.
        GrafikBatang(d.mingguan)
    }
}
