/*
 * Turns a scan broadcast from the scanner named dcs.scanner.imager into a ZebraScanResult, mapping
 * the separate codeId extra through HoneywellDecoders.
 */
package lt.zennenex.hhtview.scanner

import android.content.Intent
import lt.zennenex.hhtview.SCANNER_SOURCE_DEFAULT
import lt.zennenex.hhtview.scanner.honeywell.HoneywellDecoders

class HoneywellImagerScanner : HoneywellScanner(), IScanner {
    override val scannerName: String
        get() = "dcs.scanner.imager"

    override fun getResult(intent: Intent): IScanner.ScanResult {
        val barcode = intent.getStringExtra("data")
        val codeId = intent.getStringExtra("codeId")
        // A codeId with no entry in HoneywellDecoders, or a missing data extra, throws
        // NullPointerException.
        val zebraCode = HoneywellDecoders.decoders[codeId]!!.hhtCode
        return ZebraScanResult(SCANNER_SOURCE_DEFAULT,barcode!!, zebraCode)
    }
}
