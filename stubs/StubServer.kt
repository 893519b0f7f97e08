// Stand-in for the office's PHP server (api/index.php) used by tests and the start command: an in-memory store seeded from stubs/data.json, served on 127.0.0.1.
package id.obnemex.stubs

import com.google.gson.*
import com.lowagie.text.Document
import com.lowagie.text.Element
import com.lowagie.text.Font
import com.lowagie.text.Paragraph
import com.lowagie.text.pdf.PdfWriter
import com.sun.net.httpserver.*
import java.io.*
import java.net.*
import java.time.*
import java.time.format.DateTimeFormatter
import java.util.UUID

object StubServer {
    /** Starts a server with a fresh store from stubs/data.json; returns its port (Sesi.server = "http://127.0.0.1:<port>/obnemex/"). */
    fun mulai(): Int {
        val l = Layanan(muat())
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex -> synchronized(l) { l.layani(ex) } }
        s.start()
        return s.address.port
    }
}

// ---- store (seed: stubs/data.json; "hari_lalu" / "menit_lalu" offsets become timestamps at load) ----
private interface Ber { val id: Int }
private interface Berfoto : Ber { var nama: String; var fotoV: String? }
private class Desa { var nama = ""; var kecamatan = ""; var kabupaten = ""; var alamat = ""; var kepalaDesa = "" }
private class Akun : Berfoto {
    override var id = 0; override var nama = ""; var username = ""; var password = ""; var peran = "sekdes"; var aktif = true
    var lastSeen: String? = null; override var fotoV: String? = null
}
private class Kios : Ber { override var id = 0; var kode = ""; var teraktivasi = false; var aktif = true; var lastSeen: String? = null; var menitLalu: Int? = null }
private class Penduduk : Berfoto {
    override var id = 0; var nik = ""; override var nama = ""; var jk = "L"; var tempatLahir = ""; var tanggalLahir = ""; var alamat = ""
    var pekerjaan = ""; var kartuUid: String? = null; override var fotoV: String? = null
}
private class Template : Ber { override var id = 0; var aktif = true; var namaTemplate = ""; var jenisSurat = ""; var isi = "" }
private class Surat : Ber {
    override var id = 0; var nomor = ""; var pendudukId = 0; var templateId = 0; var kiosId: Int? = null; var status = ""; var dibuat = ""; var hariLalu = 0L
}
private class Audit(override val id: Int, val siapa: String, val aksi: String, val waktu: String) : Ber
private class Data {
    val desa = Desa(); val akun = mutableListOf<Akun>(); val kios = mutableListOf<Kios>(); val penduduk = mutableListOf<Penduduk>()
    val template = mutableListOf<Template>(); val surat = mutableListOf<Surat>(); val audit = mutableListOf<Audit>()
}

private val g = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).serializeNulls().disableHtmlEscaping().create()
private val F = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private val BULAN = "Januari Februari Maret April Mei Juni Juli Agustus September Oktober November Desember".split(" ")
private fun kini() = LocalDateTime.now().format(F)
private fun panjang(t: LocalDate) = "${t.dayOfMonth} ${BULAN[t.monthValue - 1]} ${t.year}"
private fun nomor(s: Surat) = "470/%04d/%s".format(s.id, s.dibuat.take(4))
private fun online(t: String?) = t != null && LocalDateTime.parse(t, F).isAfter(LocalDateTime.now().minusMinutes(5))
private fun baru(l: List<Ber>) = (l.maxOfOrNull { it.id } ?: 0) + 1

private fun muat(): Data = g.fromJson(File("stubs/data.json").readText(), Data::class.java).apply {
    val now = LocalDateTime.now()
    surat.forEach { it.dibuat = now.minusDays(it.hariLalu).minusSeconds(it.id.toLong()).format(F); it.nomor = nomor(it) }
    kios.forEach { k -> k.menitLalu?.let { k.lastSeen = now.minusMinutes(it.toLong()).format(F) } }
}

private class Gagal(val status: Int, pesan: String, val kode: String) : Exception(pesan)
private fun gagal(st: Int, pesan: String, kode: String = if (st == 404) "TIDAK_DITEMUKAN" else if (st == 409) "DUPLIKAT" else "TIDAK_VALID"): Nothing =
    throw Gagal(st, pesan, kode)
private class Berkas(val isi: ByteArray, val tipe: String)
private fun <T : Ber> List<T>.cari(id: Int, apa: String): T = find { it.id == id } ?: gagal(404, "$apa tidak ditemukan.")

private class Layanan(val d: Data) {
    val token = HashMap<String, Int>()
    val foto = HashMap<String, ByteArray>()
    var a = JsonObject()
    var berkas: ByteArray? = null
    var saya: Akun? = null

    fun layani(ex: HttpExchange) {
        var st = 200
        var tipe = "application/json; charset=utf-8"
        val isi = when (ex.requestURI.path) {
            "/rusak/api/index.php" -> { tipe = "text/html"; "<b>Fatal error</b>" }
            "/tanpaok/api/index.php" -> """{"data":1}"""
            "/obnemex/api/index.php" -> try {
                val r = rute(ex)
                if (r is Berkas) { tipe = r.tipe; r.isi } else g.toJson(mapOf("ok" to true, "data" to r))
            } catch (e: Exception) {
                val f = e as? Gagal ?: Gagal(500, "Kesalahan server: $e", "GALAT_SERVER")
                st = f.status
                g.toJson(mapOf("ok" to false, "pesan" to f.message, "kode" to f.kode))
            }
            else -> { st = 404; tipe = "text/html"; "<h1>Not Found</h1>" }
        }.let { it as? ByteArray ?: it.toString().toByteArray() }
        ex.responseHeaders.set("Content-Type", tipe)
        ex.sendResponseHeaders(st, isi.size.toLong())
        ex.responseBody.use { it.write(isi) }
    }

    fun s(k: String) = a.get(k)?.takeIf { it.isJsonPrimitive }?.asString?.trim() ?: ""
    fun n(k: String) = s(k).toDoubleOrNull()?.toInt() ?: 0
    fun kosong(vararg k: String) = k.any { s(it).isEmpty() }

    /** Query params plus the JSON or multipart body, merged into [a]; the "foto" part goes to [berkas]. */
    fun baca(ex: HttpExchange) {
        a = JsonObject(); berkas = null
        ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.forEach {
            val (k, v) = it.split("=", limit = 2).map { x -> URLDecoder.decode(x, "UTF-8") }; a.addProperty(k, v)
        }
        val raw = ex.requestBody.readBytes()
        val ct = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        if (ct.startsWith("multipart/")) {
            val batas = "--" + ct.substringAfter("boundary=").substringBefore(";").trim('"')
            for (bag in String(raw, Charsets.ISO_8859_1).split(batas)) {
                val i = bag.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
                val k = Regex("; *name=\"([^\"]*)\"").find(bag.take(i))?.groupValues?.get(1) ?: continue
                val v = bag.substring(i + 4).removeSuffix("\r\n")
                if (k == "foto") berkas = v.toByteArray(Charsets.ISO_8859_1) else a.addProperty(k, v)
            }
        } else if (raw.isNotEmpty()) runCatching { JsonParser.parseString(String(raw)).asJsonObject }.getOrNull()
            ?.entrySet()?.forEach { (k, v) -> a.add(k, v) } ?: gagal(400, "Isi permintaan bukan JSON yang sah.")
    }

    fun catat(aksi: String) { d.audit += Audit(baru(d.audit), saya?.nama ?: "-", aksi, kini()) }
    fun hidup(b: Boolean, apa: String) { catat((if (b) "Mengaktifkan " else "Menonaktifkan ") + apa) }
    fun <T> halaman(l: List<T>, f: (T) -> Any) = maxOf(1, n("hal"))
        .let { h -> mapOf("item" to l.drop((h - 1) * 20).take(20).map(f), "total" to l.size) }
    fun obj(o: Any, vararg x: Pair<String, Any?>) = g.toJsonTree(o).asJsonObject.apply {
        remove("password"); remove("menit_lalu"); x.forEach { (k, v) -> add(k, g.toJsonTree(v)) }
    }
    fun warga(p: Penduduk) = obj(p, "punya_foto" to (p.fotoV != null))
    fun akun(k: Akun) = obj(k, "online" to online(k.lastSeen), "punya_foto" to (k.fotoV != null))
    fun kios(k: Kios) = obj(k, "online" to online(k.lastSeen),
        "surat_hari_ini" to d.surat.count { it.kiosId == k.id && it.dibuat.startsWith(LocalDate.now().toString()) })
    fun surat(s: Surat) = mapOf("id" to s.id, "nomor" to s.nomor, "jenis_surat" to d.template.find { it.id == s.templateId }?.jenisSurat.orEmpty(),
        "nama_penduduk" to d.penduduk.find { it.id == s.pendudukId }?.nama.orEmpty(), "status" to s.status, "dibuat" to s.dibuat)

    fun pasangan(): Pair<Penduduk, Template> {
        val t = d.template.cari(n("template_id"), "Template")
        if (!t.aktif) gagal(422, "Template sedang nonaktif.")
        return d.penduduk.cari(n("penduduk_id"), "Warga") to t
    }
    fun isi(t: Template, w: Penduduk, tgl: LocalDate = LocalDate.now()) = mapOf("nama" to w.nama, "nik" to w.nik,
        "jk" to if (w.jk == "P") "Perempuan" else "Laki-laki", "tempat_lahir" to w.tempatLahir,
        "tanggal_lahir" to runCatching { panjang(LocalDate.parse(w.tanggalLahir)) }.getOrDefault(w.tanggalLahir),
        "alamat" to w.alamat, "pekerjaan" to w.pekerjaan, "desa" to d.desa.nama, "tanggal" to panjang(tgl),
    ).entries.fold(t.isi) { x, (k, v) -> x.replace("{$k}", v) }

    fun pdf(su: Surat): Berkas {
        val t = d.template.find { it.id == su.templateId } ?: Template()
        val o = ByteArrayOutputStream()
        val doc = Document()
        PdfWriter.getInstance(doc, o); doc.open()
        fun p(x: String, uk: Float, gaya: Int = Font.NORMAL, tengah: Boolean = true) = doc.add(Paragraph(x, Font(Font.HELVETICA, uk, gaya)).apply {
            if (tengah) setAlignment(Element.ALIGN_CENTER); setSpacingAfter(8f)
        })
        p("Pemerintah Desa ${d.desa.nama}", 15f, Font.BOLD)
        p("Kecamatan ${d.desa.kecamatan}, Kabupaten ${d.desa.kabupaten} - ${d.desa.alamat}", 9f)
        p(t.jenisSurat, 13f, Font.BOLD or Font.UNDERLINE)
        p("Nomor: ${su.nomor}", 11f)
        isi(t, d.penduduk.find { it.id == su.pendudukId } ?: Penduduk(), LocalDate.parse(su.dibuat.take(10)))
            .split("\n").forEach { p(it, 11f, tengah = false) }
        doc.close()
        return Berkas(o.toByteArray(), "application/pdf")
    }

    fun rute(ex: HttpExchange): Any? {
        baca(ex)
        val r = s("r").trim('/')
        val m = ex.requestMethod.uppercase()
        val seg = r.split("/")
        val nr = seg.firstNotNullOfOrNull { it.toIntOrNull() } ?: 0
        val tok = ex.requestHeaders.getFirst("X-Obnemex-Token") ?: s("token")
        saya = null
        if (r != "auth/login" && r != "ping") {
            val k = d.akun.find { it.id == token[tok] } ?: gagal(401, "Sesi Anda berakhir. Silakan masuk lagi.", "SESI_HABIS")
            if (!k.aktif) { token.remove(tok); gagal(403, "Akun Anda telah dinonaktifkan.", "AKUN_NONAKTIF") }
            k.lastSeen = kini(); saya = k
        }
        val baruKah = n("id") == 0
        return when (m + " " + seg.joinToString("/") { if (it.toIntOrNull() != null) "#" else it }) {
            "POST auth/login" -> {
                val k = d.akun.find { it.username.equals(s("username"), true) && it.password == s("password") }
                    ?: gagal(401, "Nama pengguna atau kata sandi salah.", "LOGIN_GAGAL")
                if (!k.aktif) gagal(403, "Akun Anda telah dinonaktifkan.", "AKUN_NONAKTIF")
                val t = UUID.randomUUID().toString().replace("-", "")
                token[t] = k.id; k.lastSeen = kini()
                mapOf("token" to t, "pengguna" to mapOf("id" to k.id, "nama" to k.nama, "role" to k.peran,
                    "punya_foto" to (k.fotoV != null), "foto_v" to k.fotoV))
            }
            "POST auth/keluar" -> { token.remove(tok); null }
            "GET ping" -> mapOf("app" to "OBNEMEX", "versi" to "stub-1", "penyimpan" to "memori")
            "GET beranda" -> listOf("antrean", "menunggu", "selesai").associateWith { st -> d.surat.count { it.status == st } } + mapOf(
                "desa" to d.desa.nama, "warga" to d.penduduk.size, "warga_l" to d.penduduk.count { it.jk == "L" }, "warga_p" to d.penduduk.count { it.jk == "P" },
                "mingguan" to (6 downTo 0).map { i -> LocalDate.now().minusDays(i.toLong()).toString().let { t ->
                    mapOf("tanggal" to t, "jumlah" to d.surat.count { it.dibuat.startsWith(t) }) } })

            "GET surat" -> halaman(d.surat.filter { s("status").isEmpty() || it.status == s("status") }
                .sortedWith(compareByDescending<Surat> { it.dibuat }.thenByDescending { it.id }), ::surat)
            "POST surat" -> {
                val (w, t) = pasangan()
                val su = Surat().apply { id = baru(d.surat); pendudukId = w.id; templateId = t.id; status = "selesai"; dibuat = kini(); nomor = nomor(this) }
                d.surat += su; catat("Membuat ${t.jenisSurat} untuk ${w.nama}")
                mapOf("id" to su.id)
            }
            "GET surat/pdf" -> pdf(d.surat.cari(n("id"), "Surat"))
            "POST surat/pratinjau" -> pasangan().let { (w, t) ->
                mapOf("html" to "<html><body><center><h3>Pemerintah Desa ${d.desa.nama}</h3><h4>${t.jenisSurat}</h4></center>" +
                    "<p>${isi(t, w).replace("\n", "<br>")}</p></body></html>")
            }

            "GET template" -> mapOf("item" to d.template)
            "GET template/#" -> d.template.cari(nr, "Template")
            "POST template/#/aktif" -> d.template.cari(nr, "Template").apply { aktif = !aktif; hidup(aktif, "template $namaTemplate") }
            "DELETE template/#" -> d.template.cari(nr, "Template").let { d.template.remove(it); catat("Menghapus template ${it.namaTemplate}"); null }
            "POST template" -> {
                if (kosong("nama_template", "jenis_surat", "isi")) gagal(422, "Nama template, jenis surat dan isi wajib diisi.")
                val t = if (baruKah) Template().also { it.id = baru(d.template); d.template += it } else d.template.cari(n("id"), "Template")
                t.namaTemplate = s("nama_template"); t.jenisSurat = s("jenis_surat"); t.isi = s("isi")
                catat((if (baruKah) "Menambah template " else "Mengubah template ") + t.namaTemplate)
                mapOf("id" to t.id)
            }

            "GET penduduk" -> s("q").lowercase().let { q ->
                halaman(d.penduduk.filter { (q in it.nama.lowercase() || q in it.nik) && (s("jk").isEmpty() || it.jk.equals(s("jk"), true)) }
                    .sortedBy { it.nama.lowercase() }, ::warga)
            }
            "GET penduduk/#" -> warga(d.penduduk.cari(nr, "Warga"))
            "POST penduduk/simpan" -> {
                if (kosong("nik", "nama")) gagal(422, "NIK dan nama wajib diisi.")
                if (d.penduduk.any { it.nik == s("nik") && it.id != n("id") }) gagal(409, "NIK sudah terdaftar.")
                val w = if (baruKah) Penduduk().also { it.id = baru(d.penduduk); d.penduduk += it } else d.penduduk.cari(n("id"), "Warga")
                w.nik = s("nik"); w.nama = s("nama"); w.jk = if (s("jk").uppercase() == "P") "P" else "L"
                w.tempatLahir = s("tempat_lahir"); w.tanggalLahir = s("tanggal_lahir"); w.alamat = s("alamat"); w.pekerjaan = s("pekerjaan")
                catat((if (baruKah) "Menambah warga " else "Mengubah data warga ") + w.nama)
                mapOf("id" to w.id)
            }
            "POST penduduk/#/kartu" -> {
                val w = d.penduduk.cari(nr, "Warga")
                val uid = s("uid").uppercase().ifEmpty { null }
                d.penduduk.find { uid != null && it.kartuUid.equals(uid, true) && it !== w }?.let { gagal(409, "Kartu ini sudah dipakai oleh ${it.nama}.") }
                w.kartuUid = uid
                catat(if (uid == null) "Melepas kartu warga ${w.nama}" else "Memasang kartu $uid untuk ${w.nama}")
                warga(w)
            }

            "GET akun/foto", "GET penduduk/foto" -> Berkas(foto["${seg[0]}/${n("id")}"] ?: gagal(404, "Foto tidak ditemukan."), "image/jpeg")
            "POST akun/foto/simpan", "POST penduduk/foto/simpan" -> (if (seg[0] == "akun") d.akun.cari(n("id"), "Akun") else d.penduduk.cari(n("id"), "Warga")).run {
                foto["${seg[0]}/$id"] = berkas?.takeIf { it.isNotEmpty() } ?: gagal(422, "Foto wajib diisi.")
                fotoV = "${(fotoV?.toIntOrNull() ?: 0) + 1}"
                catat("Mengganti foto ${if (this is Akun) "akun" else "warga"} $nama")
                mapOf("foto_v" to fotoV)
            }

            "GET perangkat" -> mapOf("kios" to d.kios.map(::kios), "akun" to d.akun.map(::akun))
            "POST kios/simpan" -> {
                val k = s("kode").ifEmpty { gagal(422, "Kode kios wajib diisi.") }
                if (d.kios.any { it.kode.equals(k, true) }) gagal(409, "Kode kios sudah dipakai.")
                d.kios += Kios().apply { id = baru(d.kios); kode = k }
                catat("Menambah kios $k")
                mapOf("id" to d.kios.last().id)
            }
            "POST kios/#/aktif" -> kios(d.kios.cari(nr, "Kios").apply { aktif = !aktif; hidup(aktif, "kios $kode") })
            "POST akun/simpan" -> {
                if (kosong("nama", "username", "password")) gagal(422, "Nama, nama pengguna dan kata sandi wajib diisi.")
                if (d.akun.any { it.username.equals(s("username"), true) }) gagal(409, "Nama pengguna sudah dipakai.")
                val pr = s("peran").ifEmpty { "sekdes" }
                d.akun += Akun().apply { id = baru(d.akun); nama = s("nama"); username = s("username"); password = s("password"); peran = pr }
                catat("Menambah akun ${s("nama")}")
                mapOf("id" to d.akun.last().id)
            }
            "POST akun/#/aktif" -> akun(d.akun.cari(nr, "Akun").apply { aktif = !aktif; hidup(aktif, "akun $nama") })

            "GET desa" -> d.desa
            "POST desa" -> d.desa.apply {
                nama = s("nama").ifEmpty { gagal(422, "Nama desa wajib diisi.") }
                kecamatan = s("kecamatan"); kabupaten = s("kabupaten"); alamat = s("alamat"); kepalaDesa = s("kepala_desa")
                catat("Mengubah profil desa $nama")
            }
            "GET audit" -> d.audit.reversed()
            else -> gagal(404, "Rute tidak dikenal: $m $r", "RUTE_TIDAK_ADA")
        }
    }
}
