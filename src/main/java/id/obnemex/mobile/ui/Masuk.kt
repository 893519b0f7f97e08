/*
 * Shows the officer login screen and a dialog for changing the server address. LayarMasuk keeps
 * the typed credentials in state, checks them for blanks, then posts them to auth/login; on
 * success it fills Sesi.token and Sesi.pengguna before handing the user to onMasuk. A gear button
 * opens DialogServer, which edits a local copy of Sesi.server, can ping the typed address, and
 * writes the address back to Sesi.server through Simpan. Both screens pass their network work to
 * lingkup.aksi along with an error callback and a sibuk state that their buttons read.
 */
package id.obnemex.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Login
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.gson.reflect.TypeToken
import id.obnemex.mobile.R
import id.obnemex.mobile.data.Api
import id.obnemex.mobile.data.HasilMasuk
import id.obnemex.mobile.data.Pengguna
import id.obnemex.mobile.data.Sesi

// ── Layar Masuk ──────────────────────────────────────────────────────────────

@Composable
fun LayarMasuk(onMasuk: (Pengguna) -> Unit) {
    // username and sandi use rememberSaveable, so typed text survives rotation; sibuk, galat and
    // dialogServer use plain remember and reset when the activity is recreated.
    var username by rememberSaveable { mutableStateOf("") }
    var sandi by rememberSaveable { mutableStateOf("") }
    val sibuk = remember { mutableStateOf(false) }
    // galat holds the message for the red note under the fields; null hides the note.
    var galat by remember { mutableStateOf<String?>(null) }
    var dialogServer by remember { mutableStateOf(false) }
    val lingkup = rememberCoroutineScope()
    val pesan = LocalPesan.current

    // Clears the old error first so a stale message never sits beside a new attempt. isBlank
    // rejects a name or password made only of spaces here, before any request is sent.
    fun masuk() {
        galat = null
        if (username.isBlank() || sandi.isBlank()) {
            galat = "Isi nama pengguna dan kata sandi."; return
        }
        // The first lambda shows whatever failure message aksi hands it in galat. Passing the
        // MutableState sibuk rather than its value lets aksi write to it, while the Masuk button
        // reads sibuk.value.
        lingkup.aksi({ galat = it }, sibuk) {
            // Only the username is trimmed; the password goes out exactly as typed, so leading or
            // trailing spaces in it count. The fixed aplikasi value petugas is sent with every
            // login, and the TypeToken gives Gson the full target type for the reply.
            val h: HasilMasuk = Api.post(
                "auth/login",
                mapOf("username" to username.trim(), "password" to sandi, "aplikasi" to "petugas"),
                object : TypeToken<HasilMasuk>() {}.type
            )
            // Token and user are stored in Sesi before pesan and onMasuk run, so whatever onMasuk
            // opens already finds the session filled.
            Sesi.token = h.token
            Sesi.pengguna = h.pengguna
            pesan("Selamat datang, ${h.pengguna.nama}")
            onMasuk(h.pengguna)
        }
    }

    // The gradient panel is drawn first and the scrolling Column second, so the logo and card are
    // laid over the panel's lower edge and extend onto the plain background.
    Box(Modifier.fillMaxSize().background(Warna.latar)) {
        // Panel atas membulat berlatar gradasi.
        Box(
            Modifier.fillMaxWidth().fillMaxHeight(0.48f)
                .clip(RoundedCornerShape(bottomStart = 44.dp, bottomEnd = 44.dp))
                .background(Warna.gradasiUtama)
        ) {
            LatarHidup(Modifier.matchParentSize())
        }

        // imePadding together with verticalScroll keeps the fields and button reachable by
        // scrolling when the keyboard takes up part of a short screen.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Tombol ubah alamat server (kanan atas)
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                TombolKaca(Icons.Rounded.Settings, "Alamat server", { dialogServer = true })
            }

            // Logo melayang
            Box(
                Modifier.size(96.dp)
                    .melayang()
                    .bayangan(48.dp, 20.dp, Warna.malam)
                    .clip(CircleShape)
                    .background(Color.White),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(id = R.drawable.logo_obnemex),
                    contentDescription = "OBNEMEX",
                    modifier = Modifier.size(62.dp)
                )
            }
            Spacer(Modifier.height(16.dp))
            Text("OBNEMEX", color = Color.White, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(4.dp))
            // Lencana peran aplikasi
            Lencana(
                Peran.judul,
                Color.White,
                Color.White.copy(alpha = 0.18f),
                Peran.ikon
            )

            Spacer(Modifier.height(28.dp))

            // Kartu masuk
            Kartu(Modifier.fillMaxWidth().widthIn(max = 520.dp).muncul(1), bayangan = 22.dp, radius = 28.dp, padding = 24.dp) {
                Text("Masuk ke akun Anda", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(4.dp))
                Text(Peran.keterangan, color = Warna.redup, style = MaterialTheme.typography.bodyMedium)

                Spacer(Modifier.height(20.dp))
                // Every edit clears galat, so the error note disappears as soon as the user starts
                // correcting the input.
                FieldTeks(username, { username = it; galat = null }, "Nama pengguna", ikon = Icons.Rounded.Person)
                Spacer(Modifier.height(12.dp))
                FieldTeks(
                    sandi, { sandi = it; galat = null }, "Kata sandi", ikon = Icons.Rounded.Lock,
                    sandi = true
                )

                galat?.let {
                    Spacer(Modifier.height(12.dp))
                    KotakCatatan(it, Icons.Rounded.ErrorOutline, Warna.merah, Warna.merah50)
                }

                Spacer(Modifier.height(20.dp))
                // ::masuk passes the local function itself as the click handler.
                TombolUtama(
                    "Masuk", ::masuk, Modifier.fillMaxWidth(),
                    ikon = Icons.Rounded.Login, sibuk = sibuk.value
                )

                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Icon(Icons.Rounded.Security, null, Modifier.size(16.dp), tint = Warna.hijau)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "Akun dibuat & dikendalikan oleh admin pusat",
                        color = Warna.redup, style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            Spacer(Modifier.height(18.dp))
            // Shows the address requests currently go to, as read from Sesi.server when this text
            // is composed.
            Text(
                "Server: ${Sesi.server}",
                color = Warna.redup,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(bottom = 24.dp)
            )
        }
    }

    // The dialog is composed only while dialogServer is true; its onTutup sets the flag back,
    // which removes it from composition and drops its local state.
    if (dialogServer) {
        DialogServer(onTutup = { dialogServer = false })
    }
}

// Dialog ubah alamat server + tombol tes koneksi
@Composable
fun DialogServer(onTutup: () -> Unit) {
    // alamat starts as a copy of Sesi.server and is edited locally; because it uses remember
    // inside the dialog, each reopening starts again from the current server.
    var alamat by remember { mutableStateOf(Sesi.server) }
    // hasil pairs success with the text to show; null means no test has run for the address as
    // currently typed.
    var hasil by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val sibuk = remember { mutableStateOf(false) }
    val lingkup = rememberCoroutineScope()

    fun tes() {
        val lama = Sesi.server
        // Sesi.server is switched to the typed address before the request, so the ping is aimed at
        // that address. lama is restored after the test either way; only Simpan keeps the new one.
        Sesi.server = alamat
        // Alamat lama dipulihkan bila tes gagal
        lingkup.aksi({ hasil = false to it; Sesi.server = lama }, sibuk) {
            // The ping reply is read as a loose map; the values under app, versi and penyimpan are
            // put into the success text, and a missing key would show there as null.
            val h: Map<String, Any> = Api.get("ping", emptyMap(), object : TypeToken<Map<String, Any>>() {}.type)
            hasil = true to "Terhubung — ${h["app"]} v${h["versi"]} (${h["penyimpan"]})"
            Sesi.server = lama
        }
    }

    // onDismissRequest closes without saving, so tapping outside or pressing back discards the
    // typed address.
    AlertDialog(
        onDismissRequest = onTutup,
        icon = { Icon(Icons.Rounded.Settings, null) },
        title = { Text("Alamat server") },
        text = {
            Column {
                Text(
                    "Isi alamat folder web OBNEMEX di komputer XAMPP. " +
                        "HP dan komputer harus satu jaringan Wi-Fi.",
                    color = Warna.teks2, style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(14.dp))
                // Any edit clears hasil, since an earlier result no longer describes the new
                // address; KeyboardType.Uri asks for a keyboard suited to addresses.
                FieldTeks(
                    alamat, { alamat = it; hasil = null }, "Alamat", ikon = Icons.Rounded.Link,
                    keyboardType = KeyboardType.Uri
                )
                Text(
                    "Emulator: http://10.0.2.2/obnemex/",
                    color = Warna.redup, style = MaterialTheme.typography.bodySmall
                )
                // ok picks the note's icon and colours: a green check for a reply from the server,
                // a red error icon when the test failed.
                hasil?.let { (ok, teks) ->
                    Spacer(Modifier.height(12.dp))
                    KotakCatatan(
                        teks,
                        if (ok) Icons.Rounded.CheckCircle else Icons.Rounded.ErrorOutline,
                        if (ok) Warna.hijau else Warna.merah,
                        if (ok) Warna.hijau50 else Warna.merah50
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { Sesi.server = alamat; onTutup() }) { Text("Simpan") }
        },
        dismissButton = {
            TextButton(onClick = ::tes) {
                // While sibuk is true the test button swaps its label for a small spinner.
                if (sibuk.value) {
                    CircularProgressIndicator(
                        Modifier.size(18.dp), color = Warna.merah, strokeWidth = 2.dp
                    )
                } else {
                    Text("Tes koneksi")
                }
            }
        },
        shape = RoundedCornerShape(28.dp),
        containerColor = Color.White
    )
}
