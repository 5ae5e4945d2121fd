/*
 * Sets the contract for scanner backends: configure a profile, switch input by an action string,
 * parse scan intents into a ScanResult, and toggle RFID.
 */
package lt.zennenex.hhtview.scanner

import android.content.Context
import android.content.Intent

interface IScanner {
    fun setProfile(context: Context)
    fun setScanner(context: Context, action: String)
    fun getResult(intent: Intent): ScanResult
    fun setRFIDScanner(context: Context, enable: Boolean)

    interface ScanResult {
        val source: String
        val barcode: String
        val type: String
    }

}
