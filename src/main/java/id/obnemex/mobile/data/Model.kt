package id.obnemex.mobile.data

// Model balasan server. Kunci JSON snake_case (Api.gson); semua bidang berbawaan agar Gson
// memakai konstruktor tanpa argumen dan bidang yang tak dikirim tetap terisi.

class ApiException(pesan: String, val kodeHttp: Int? = null, val kode: String? = null) : Exception(pesan)

data class Pengguna(
    val id: Int = 0, val nama: String = "", val role: String = "",
    val punyaFoto: Boolean = false, val fotoV: String? = null,
)

data class HasilMasuk(val token: String = "", val pengguna: Pengguna = Pengguna())

data class Harian(val tanggal: String = "", val jumlah: Int = 0)

data class Beranda(
    val desa: String? = null,
    val antrean: Int = 0,
    val menunggu: Int = 0,
    val selesai: Int = 0,
    val mingguan: List<Harian> = emptyList(),
    val warga: Int = 0,
    val wargaL: Int = 0,
    val wargaP: Int = 0,
)

data class Kios(
    val id: Int = 0,
    val kode: String = "",
    val teraktivasi: Boolean = false,
    val suratHariIni: Int = 0,
    val lastSeen: String? = null,
    val online: Boolean = false,
    val aktif: Boolean = true,
)

data class Akun(
    val id: Int = 0,
    val nama: String = "",
    val username: String = "",
    val peran: String = "",
    val lastSeen: String? = null,
    val online: Boolean = false,
    val aktif: Boolean = true,
    val punyaFoto: Boolean = false,
    val fotoV: String? = null,
)

data class Perangkat(val kios: List<Kios> = emptyList(), val akun: List<Akun> = emptyList())

data class Penduduk(
    val id: Int = 0,
    val nik: String = "",
    val nama: String = "",
    val jk: String = "L",
    val tempatLahir: String = "",
    val tanggalLahir: String = "",
    val alamat: String = "",
    val pekerjaan: String = "",
    val kartuUid: String? = null,
    val punyaFoto: Boolean = false,
    val fotoV: String? = null,
)

data class Template(
    val id: Int = 0,
    val aktif: Boolean = true,
    val namaTemplate: String = "",
    val jenisSurat: String = "",
    val isi: String = "",
)

data class DaftarTemplate(val item: List<Template> = emptyList())

data class Surat(
    val id: Int = 0,
    val nomor: String = "",
    val jenisSurat: String = "",
    val namaPenduduk: String = "",
    val status: String = "",
    val dibuat: String = "",
)

/** Satu halaman daftar; [total] = jumlah seluruh item untuk filter itu. */
data class Halaman<T>(val item: List<T> = emptyList(), val total: Int = 0)

data class Html(val html: String = "")

data class Dibuat(val id: Int = 0)

data class HasilFoto(val fotoV: String = "")

data class Desa(
    val nama: String = "",
    val kecamatan: String = "",
    val kabupaten: String = "",
    val alamat: String = "",
    val kepalaDesa: String = "",
)

data class Audit(val id: Int = 0, val siapa: String = "", val aksi: String = "", val waktu: String = "")
