/*
 * Provides shared composable lambdas for kiosk screens: a preview that draws nothing and a fixed
 * vertical gap.
 */
package id.obnemex.mobile.kios

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.obnemex.mobile.data.Html

object BagianKios {
    /**
     * Ignores its Html argument and emits no UI.
     */
    internal val pratinjauKosong: @Composable (Html) -> Unit = { _ -> }

    internal val jarak: @Composable ColumnScope.() -> Unit = {
        Spacer(Modifier.height(10.dp))
    }
}
