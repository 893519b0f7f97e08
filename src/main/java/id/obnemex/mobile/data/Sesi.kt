package id.obnemex.mobile.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import id.obnemex.mobile.BuildConfig
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/** Sesi masuk dan setelan yang disimpan lintas mulai (alamat server, token, pengguna). */
object Sesi {
    private lateinit var pref: SharedPreferences

    /** Pesan paksa-keluar dari Api (sesi habis, akun nonaktif); ObnemexApp kembali ke layar Masuk. */
    val keluarPaksa = MutableSharedFlow<String>(extraBufferCapacity = 1)

    /** Pesan kios terkunci; null = tidak terkunci. */
    val kiosTerkunci = MutableStateFlow<String?>(null)

    var infoPerangkat: String = ""
        private set

    fun init(ctx: Context) {
        pref = ctx.getSharedPreferences("sesi", Context.MODE_PRIVATE)
        infoPerangkat = "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}"
    }

    var server: String
        get() = pref.getString("server", null) ?: BuildConfig.SERVER_BAWAAN
        set(v) = pref.edit().putString("server", v.trim()).apply()

    var token: String?
        get() = pref.getString("token", null)
        set(v) = pref.edit().putString("token", v).apply()

    var pengguna: Pengguna?
        get() = pref.getString("pengguna", null)?.let { Api.gson.fromJson(it, Pengguna::class.java) }
        set(v) = pref.edit().putString("pengguna", v?.let { Api.gson.toJson(it) }).apply()
}
