package id.obnemex.mobile.nfc

import android.app.Activity
import android.nfc.NfcAdapter
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Pembacaan kartu NFC selama aktivitas di depan (reader mode). UID kartu yang ditempel
 * dikirim lewat [uid] sebagai heksadesimal huruf besar, mis. "04A1B2C3".
 */
object NfcHub {
    val uid = MutableSharedFlow<String>(extraBufferCapacity = 1)

    fun mulai(activity: Activity) {
        NfcAdapter.getDefaultAdapter(activity)?.enableReaderMode(
            activity, { tag -> terima(tag.id) },
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
            null,
        )
    }

    fun berhenti(activity: Activity) {
        NfcAdapter.getDefaultAdapter(activity)?.disableReaderMode(activity)
    }

    /** Dipanggil oleh callback tag NFC. */
    fun terima(id: ByteArray) {
        uid.tryEmit(id.joinToString("") { "%02X".format(it) })
    }
}
