package com.telronix.data

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** QR codes, encoded with ZXing. */
object QrCode {
    /** How much of the code may be damaged and still read. */
    enum class Ecc(val level: ErrorCorrectionLevel) {
        Low(ErrorCorrectionLevel.L), Medium(ErrorCorrectionLevel.M),
        Quartile(ErrorCorrectionLevel.Q), High(ErrorCorrectionLevel.H),
    }

    /** The modules of [text]'s code, without the quiet zone; null when it can't be encoded. */
    fun encode(text: String, ecc: Ecc): QrMatrix? = runCatching {
        val bits = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, 0, 0,
            mapOf(EncodeHintType.ERROR_CORRECTION to ecc.level, EncodeHintType.MARGIN to 0),
        )
        QrMatrix(bits.width) { x, y -> bits[x, y] }
    }.getOrNull()
}

/** A square of QR modules; true is dark. */
class QrMatrix(val size: Int, private val dark: (Int, Int) -> Boolean) {
    operator fun get(x: Int, y: Int): Boolean = dark(x, y)
}
