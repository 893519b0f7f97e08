/*
 * Sets up the app's fixed palette, size tokens, icon aliases and font. TemaPeran picks an accent
 * colour from a role string and builds a Material 3 light colour scheme with it. It rebuilds every
 * typography style to use the jakarta font, then gives the accent and WarnaPeran to its content
 * through composition locals.
 */
package id.obnemex.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import id.obnemex.mobile.R

/**
 * Fixed ARGB colours shared by every role; only the accent depends on the role.
 */
object Warna {
    val biru = Color(0xFF2457D6)
    val biru50 = Color(0xFFEFF4FF)
    val biru100 = Color(0xFFD9E4FF)
    val sian = Color(0xFF0A8FB0)
    val ungu = Color(0xFF6D3FD1)
    val hijau = Color(0xFF15803D)
    val hijau50 = Color(0xFFE8F7EE)
    val merah = Color(0xFFC62828)
    val merah50 = Color(0xFFFDECEC)
    val redup = Color(0xFF64748B)
    val teks2 = Color(0xFF334155)
    val latar = Color(0xFFF4F6FB)
    val malam = Color(0xFF0F172A)
    /**
     * Runs vertically from the pale background colour to white.
     */
    val gradasiLatar = Brush.verticalGradient(listOf(latar, Color.White))
    val gradasiUtama = Brush.linearGradient(listOf(biru, sian))
}

/**
 * Used as the accent for the admin_pusat role, and checked in TemaPeran to choose the secondary
 * colour.
 */
val Emas = Color(0xFFB7861B)

/** Aksen peran aktif. */
val LocalAksen = staticCompositionLocalOf { Warna.biru }

/**
 * TemaPeran and the default below both give it Warna.teks2, so every role gets the same value.
 */
class WarnaPeran(val teks2: Color)

val LocalWarna = staticCompositionLocalOf { WarnaPeran(Warna.teks2) }

object Ikon {
    val Grafik = Icons.Rounded.BarChart
    val Kios = Icons.Rounded.Storefront
    val Tambah = Icons.Rounded.Add
}

/** Token ×[skalaUkuran] → dp. */
object Radius { const val sm = 12 }

/**
 * Like Radius, this is a bare number meant to be multiplied by skalaUkuran.
 */
object Elevasi { const val md = 6 }

/**
 * At 1f, each token maps to the same number of dp.
 */
const val skalaUkuran = 1f

val jakarta = FontFamily(Font(R.font.jakarta))

/** Aksen: kades ungu, admin kabupaten emas, lainnya biru. */
@Composable
fun TemaPeran(role: String, isi: @Composable () -> Unit) {
    // Matching is by exact string, so any other or unknown role gets blue.
    val a = when (role) {
        "kades" -> Warna.ungu
        "admin_pusat" -> Emas
        else -> Warna.biru
    }
    // Copies a style and changes only its font family, keeping size, weight and spacing.
    fun TextStyle.j() = copy(fontFamily = jakarta)
    MaterialTheme(
        lightColorScheme(
            primary = a, secondary = if (a == Emas) Warna.malam else a,
            background = Warna.latar, onSurface = Warna.malam,
        ),
        typography = Typography().run {
            // The 15 styles are passed by position, so their order must match the order of
            // Typography's constructor parameters.
            Typography(
                displayLarge.j(), displayMedium.j(), displaySmall.j(), headlineLarge.j(), headlineMedium.j(),
                headlineSmall.j(), titleLarge.j(), titleMedium.j(), titleSmall.j(), bodyLarge.j(), bodyMedium.j(),
                bodySmall.j(), labelLarge.j(), labelMedium.j(), labelSmall.j(),
            )
        },
    ) {
        // Both locals are static, so changing what they provide recomposes the whole content.
        CompositionLocalProvider(LocalAksen provides a, LocalWarna provides WarnaPeran(Warna.teks2), content = isi)
    }
}
