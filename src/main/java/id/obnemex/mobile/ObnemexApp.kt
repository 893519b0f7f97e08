package id.obnemex.mobile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.obnemex.mobile.data.Sesi
import id.obnemex.mobile.kades.KadesApp
import id.obnemex.mobile.pusat.PusatApp
import id.obnemex.mobile.sekdes.SekdesApp
import id.obnemex.mobile.ui.FotoSaya
import id.obnemex.mobile.ui.LayarMasuk
import id.obnemex.mobile.ui.LocalPesan
import id.obnemex.mobile.ui.TemaPeran
import kotlinx.coroutines.launch

/** Akar aplikasi: layar Masuk sampai masuk, lalu ruang kerja sesuai peran pengguna. */
@Composable
fun ObnemexApp() {
    var pengguna by remember { mutableStateOf(Sesi.pengguna) }
    val snackbar = remember { SnackbarHostState() }
    val lingkup = rememberCoroutineScope()
    // Pesan baru menggantikan yang sedang tampil, tidak mengantre di belakangnya.
    val pesan: (String) -> Unit = remember {
        { t -> lingkup.launch { snackbar.currentSnackbarData?.dismiss(); snackbar.showSnackbar(t) } }
    }
    val keluar = {
        Sesi.token = null
        Sesi.pengguna = null
        pengguna = null
    }
    // Status foto akun mengikuti pengguna: dari sesi/masuk, kosong setelah keluar.
    LaunchedEffect(pengguna) {
        FotoSaya.punya = pengguna?.punyaFoto == true
        FotoSaya.versi = pengguna?.fotoV
    }
    LaunchedEffect(Unit) {
        Sesi.keluarPaksa.collect { keluar(); pesan(it) }
    }

    TemaPeran(pengguna?.role ?: "") {
        CompositionLocalProvider(LocalPesan provides pesan) {
            Box(Modifier.fillMaxSize()) {
                val p = pengguna
                when (p?.role) {
                    null -> LayarMasuk { pengguna = it }
                    "kades" -> KadesApp(p, keluar)
                    "admin_pusat" -> PusatApp(p, keluar)
                    else -> SekdesApp(p, keluar)
                }
                // Di atas bilah navigasi bawah agar tab tetap bisa diketuk selama pesan tampil.
                SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 80.dp))
            }
        }
    }
}
