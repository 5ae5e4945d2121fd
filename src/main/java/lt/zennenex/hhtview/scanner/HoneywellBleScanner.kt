/*
 * Parses scan broadcasts from the scanner named dcs.scanner.ble, where the symbology code and the
 * barcode arrive together in one data string.
 */
package lt.zennenex.hhtview.scanner

import android.content.Intent
import lt.zennenex.hhtview.SCANNER_SOURCE_DEFAULT
import lt.zennenex.hhtview.scanner.honeywell.HoneywellDecoders

class HoneywellBleScanner : HoneywellScanner(), IScanner {
    override val scannerName: String
        get() = "dcs.scanner.ble"

    override fun getResult(intent: Intent): IScanner.ScanResult {
        val data = intent.getStringExtra("data")!!
        // The first character identifies the symbology, the rest is the barcode
        val barcode = data.substring(1)
        // An empty data extra makes substring throw, and a prefix missing from HoneywellDecoders
        // makes the !! throw NullPointerException.
        val prefix = data.substring(0,1)
        val zebraCode = HoneywellDecoders.decoders[prefix]!!.hhtCode
        return ZebraScanResult(SCANNER_SOURCE_DEFAULT, barcode, zebraCode)
    }
}
