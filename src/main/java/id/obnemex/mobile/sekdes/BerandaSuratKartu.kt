/*
 * Draws one Sekdes home-screen card inside a column: a KepalaKartu header using the current
 * LocalAksen accent with a Miring element in the teks2 colour, a 10 dp gap, then a GrafikBatang
 * bar chart fed from the mingguan values of the held Beranda.
 */
package id.obnemex.mobile.sekdes

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.obnemex.mobile.data.Beranda
import id.obnemex.mobile.ui.GrafikBatang
import id.obnemex.mobile.ui.KepalaKartu
import id.obnemex.mobile.ui.LocalAksen
import id.obnemex.mobile.ui.LocalWarna
import id.obnemex.mobile.ui.Miring

/**
 * Kartu "Surat 7 hari terakhir" (grafik batang) di Beranda Sekdes.
 */
internal class BerandaSuratKartu(private val d: Beranda) {
    /**
     * As a ColumnScope extension, this can only be invoked inside a Column, which stacks the
     * header, spacer and chart in that order.
     */
    @Composable operator fun ColumnScope.invoke() {
        KepalaKartu("Surat 7 hari terakhir", aksen = LocalAksen.current) { Miring(LocalWarna.current.teks2) }
        Spacer(Modifier.height(10.dp))
        GrafikBatang(d.mingguan)
    }
}
