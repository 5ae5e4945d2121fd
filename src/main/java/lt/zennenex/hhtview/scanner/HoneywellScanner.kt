/*
 * Holds the control logic shared by the two Honeywell scanner types, which talk to the
 * com.intermec.datacollectionservice package only through broadcasts. Subclasses supply
 * scannerName and getResult. setProfile claims that named scanner under the HHTView profile, with
 * intent output and every known decoder enabled. setScanner maps enable and resume to a fresh
 * claim, and suspend and disable to a release. RFID is not available on this path.
 */
package lt.zennenex.hhtview.scanner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import lt.zennenex.hhtview.SCANNER_DISABLE
import lt.zennenex.hhtview.SCANNER_ENABLE
import lt.zennenex.hhtview.SCANNER_RESUME
import lt.zennenex.hhtview.SCANNER_SCAN
import lt.zennenex.hhtview.SCANNER_SUSPEND
import lt.zennenex.hhtview.scanner.honeywell.HoneywellDecoders

abstract class HoneywellScanner : IScanner {
    private val EXTRA_CONTROL = "com.honeywell.aidc.action.ACTION_CONTROL_SCANNER"
    private val EXTRA_SCAN = "com.honeywell.aidc.extra.EXTRA_SCAN"
    val ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER"
    val ACTION_RELEASE_SCANNER = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER"
    val ACTION_BARCODE_DATA = "com.honeywell.sample.intentapisample.BARCODE"
    val EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER"
    val EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE"
    val EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES"

    abstract val scannerName: String

    override fun setProfile(context: Context) {
        val properties = Bundle()
        // Decoded data is requested as intents whose action is SCANNER_SCAN.
        properties.putBoolean("DPR_DATA_INTENT", true)
        properties.putString("DPR_DATA_INTENT_ACTION", SCANNER_SCAN)
        // Every decoder registered in HoneywellDecoders is switched on; there is no setting to
        // leave one out.
        HoneywellDecoders.decoders
            .forEach { (_, decoder) -> properties.putBoolean(decoder.enableParam, true) }
        val intent = Intent()
        intent.action = ACTION_CLAIM_SCANNER
        intent.setPackage("com.intermec.datacollectionservice")
        intent.putExtra(EXTRA_SCANNER, scannerName)
        intent.putExtra(EXTRA_PROFILE, "HHTView")
        intent.putExtra(EXTRA_PROPERTIES, properties)
        context.sendBroadcast(intent)
    }

    override fun setScanner(context: Context, action: String) {
        val intent = Intent()
        // Resume sends the full claim again, and suspend and disable send the same release; any
        // other action string leaves the intent unused and sends nothing.
        when(action){
            SCANNER_ENABLE -> setProfile(context)
            SCANNER_RESUME -> setProfile(context)
            SCANNER_SUSPEND -> {intent.action = ACTION_RELEASE_SCANNER
                                intent.setPackage("com.intermec.datacollectionservice")
                                intent.putExtra(EXTRA_SCAN, false)
                                context.sendBroadcast(intent)}
            SCANNER_DISABLE -> {intent.action = ACTION_RELEASE_SCANNER
                intent.setPackage("com.intermec.datacollectionservice")
                intent.putExtra(EXTRA_SCAN, false)
                context.sendBroadcast(intent)}
        }
    }

    /**
     * This always throws, so callers must not ask for RFID on Honeywell scanners.
     */
    override fun setRFIDScanner(context: Context, enable: Boolean) {
        throw NotImplementedError("Not supported RFID")
    }
}
