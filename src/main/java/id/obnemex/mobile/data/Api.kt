/*
 * Sends every server call to api/index.php, with the route in the query parameter r, through one
 * shared OkHttp client on the IO dispatcher. get, post, unggah and hapus add the session token
 * header and pass their response to eksekusi. eksekusi reads the JSON envelope (ok, pesan, kode,
 * data), signals Sesi for some error codes, throws ApiException on failure and converts data with
 * Gson. unduh instead returns the raw bytes and sends the kiosk ticket.
 */
package id.obnemex.mobile.data

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object Api {
    /**
     * Kotlin camelCase fields map to snake_case keys, so namaFile becomes nama_file.
     * serializeNulls keeps null entries in posted bodies instead of dropping them.
     */
    val gson: Gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .serializeNulls()
        .create()

    /**
     * A timeout raises an IOException, which eksekusi turns into its connection message.
     */
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(40, TimeUnit.SECONDS)
        .build()

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Sesi.server is concatenated as is, so it must end with a slash: a server ending in /obnemex/
     * gives .../obnemex/api/index.php?r=<rute>. Null or empty values are skipped, so ("cari" to
     * "") adds nothing. toHttpUrl throws if the result is not an http(s) URL.
     */
    fun urlRute(rute: String, query: Map<String, Any?> = emptyMap()): String {
        val b = "${Sesi.server}api/index.php".toHttpUrl().newBuilder()
        b.addQueryParameter("r", rute)
        query.forEach { (k, v) -> if (v != null && v.toString().isNotEmpty()) b.addQueryParameter(k, v.toString()) }
        return b.build().toString()
    }

    // Token kios untuk perangkat kios
    @Volatile var tiketKios: String? = null

    /**
     * The token header is added only when Sesi.token is non-null. unduh does not go through here.
     */
    private fun tandai(builder: Request.Builder): Request.Builder {
        Sesi.token?.let { builder.header("X-Obnemex-Token", it) }
        builder.header("Accept", "application/json")
        return builder
    }

    suspend fun <T> get(rute: String, query: Map<String, Any?>, tipe: Type): T {
        val req = tandai(Request.Builder().url(urlRute(rute, query))).get().build()
        return eksekusi(req, tipe)
    }

    suspend fun <T> post(rute: String, isi: Map<String, Any?>, tipe: Type): T {
        // Map plus puts perangkat_info last, so it overrides any caller entry with the same key.
        val json = gson.toJson(isi + ("perangkat_info" to Sesi.infoPerangkat))
        val req = tandai(Request.Builder().url(urlRute(rute)))
            .post(json.toRequestBody(JSON))
            .build()
        return eksekusi(req, tipe)
    }

    suspend fun <T> unggah(
        rute: String,
        kolom: Map<String, String>,
        namaBerkas: String,
        namaFile: String,
        isi: ByteArray,
        mime: String,
        tipe: Type
    ): T {
        // Text fields come first, then the file part under the field name namaBerkas.
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
        kolom.forEach { (k, v) -> mp.addFormDataPart(k, v) }
        mp.addFormDataPart(namaBerkas, namaFile, isi.toRequestBody(mime.toMediaType()))
        val req = tandai(Request.Builder().url(urlRute(rute))).post(mp.build()).build()
        return eksekusi(req, tipe)
    }

    /** GET dengan tipe balasan [T]; pasangan menjadi query. */
    suspend inline fun <reified T> ambil(rute: String, vararg q: Pair<String, Any?>): T =
        get(rute, q.toMap(), object : TypeToken<T>() {}.type)

    /** POST JSON dengan tipe balasan [T]. */
    suspend inline fun <reified T> kirim(rute: String, vararg isi: Pair<String, Any?>): T =
        post(rute, isi.toMap(), object : TypeToken<T>() {}.type)

    /** DELETE pada [rute]. */
    suspend fun hapus(rute: String): Unit =
        eksekusi(tandai(Request.Builder().url(urlRute(rute))).delete().build(), Unit::class.java)

    // Header autentikasi untuk memuat gambar
    fun headerGambar(): Map<String, String> = buildMap {
        // With no token the map is empty, and images load without an auth header.
        Sesi.token?.let { put("X-Obnemex-Token", it) }
    }

    // Unduh berkas sebagai byte — berkas mentah, bukan pembungkus {ok,data}.
    suspend fun unduh(rute: String, q: Array<Pair<String, Any?>>): ByteArray =
        withContext(Dispatchers.IO) {
            val url = urlRute(rute, q.toMap())
            val b = Request.Builder().url(url).get()
            // The session token is not sent here, only the kiosk ticket.
            tiketKios?.let { b.header("X-Kios-Token", it) }
            http.newCall(b.build()).execute().use {
                // The body is read before the status check so that a failed response can still
                // supply its pesan.
                val isi = it.body?.bytes() ?: ByteArray(0)
                // Status galat: pesan JSON server (bila ada) dilempar, bukan dikira isi berkas.
                if (!it.isSuccessful) throw ApiException(runCatching {
                    // If the body is not an object with a string pesan, the fallback is used:
                    // status 403 gives "Berkas tidak bisa diunduh (403).".
                    JsonParser.parseString(String(isi)).asJsonObject["pesan"].asString
                }.getOrNull() ?: "Berkas tidak bisa diunduh (${it.code}).", it.code)
                isi
            }
        }

    private suspend fun <T> eksekusi(req: Request, tipe: Type): T =
        withContext(Dispatchers.IO) {
            val (kodeHttp, teks) = try {
                // The body is read inside use so the response is closed. A null body becomes "".
                http.newCall(req).execute().use { it.code to (it.body?.string() ?: "") }
            } catch (e: IOException) {
                // Only transport failures land here. HTTP error statuses still reach the parsing
                // below.
                throw ApiException(
                    "Tidak bisa terhubung ke server.\n${Sesi.server}\nPastikan HP dan komputer server satu jaringan Wi-Fi dan Apache + MySQL di XAMPP menyala."
                )
            }
            val json = try {
                JsonParser.parseString(teks).asJsonObject
            } catch (e: Exception) {
                // Tags become spaces, whitespace collapses and at most 160 characters remain:
                // "<h1>Error</h1>\n<p>x</p>" gives "Error x".
                val cuplik = teks.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim().take(160)
                throw ApiException(
                    if (kodeHttp == 404) "Alamat API tidak ditemukan. Periksa alamat server (harus berakhiran /obnemex/)."
                    else "Balasan server tidak valid ($kodeHttp). $cuplik", kodeHttp
                )
            }
            // A missing ok key counts as failure.
            val ok = json.get("ok")?.asBoolean ?: false
            if (!ok) {
                val pesan = json.get("pesan")?.asString ?: "Terjadi kesalahan ($kodeHttp)."
                // Null when the key is absent or holds JSON null.
                val kode = json.get("kode")?.takeIf { !it.isJsonNull }?.asString
                // These branches only signal Sesi. The ApiException below is thrown in every case.
                when (kode) {
                    "SESI_HABIS", "KIOS_BELUM_AKTIF", "AKUN_NONAKTIF", "KIOS_DICABUT" ->
                        Sesi.keluarPaksa.tryEmit(pesan)
                    "KIOS_NONAKTIF" -> Sesi.kiosTerkunci.value = pesan
                }
                throw ApiException(pesan, kodeHttp, kode)
            }
            val data = json.get("data")
            // Unit skips reading data entirely, which is what hapus relies on.
            if (tipe == Unit::class.java) return@withContext Unit as T
            // Tanpa data: coba objek kosong, bila gagal kembalikan Unit
            if (data == null || data.isJsonNull) (runCatching { gson.fromJson<Any>("{}", tipe) }.getOrNull() ?: Unit) as T
                else gson.fromJson<T>(data, tipe)
        }
}
