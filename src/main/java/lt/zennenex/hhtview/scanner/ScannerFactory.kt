/*
 * Picks the scanner backend from the device manufacturer and builds a new instance on each call.
 * Honeywell devices get the BLE or the imager variant, Zebra devices get ZebraScanner, and any
 * other device gets the no-op StubScanner.
 */
package lt.zennenex.hhtview.scanner

import android.os.Build
import lt.zennenex.hhtview.SCANNER_MANUFACTURER_HONEYWELL
import lt.zennenex.hhtview.SCANNER_MANUFACTURER_ZEBRA
import lt.zennenex.hhtview.Utils.SettingsManager

class ScannerFactory {
    companion object {
        fun createScanner() : IScanner{
            // Build.MANUFACTURER is compared with the constants by exact, case-sensitive string
            // equality.
            return when(Build.MANUFACTURER){
                SCANNER_MANUFACTURER_HONEYWELL -> createHoneywellScanner()
                SCANNER_MANUFACTURER_ZEBRA -> createZebraScanner()
                else -> createStubScanner()
            }
        }

        private fun createHoneywellScanner(): IScanner {
            // Models in withoutInternalScanner, matched without regard to case, get the BLE
            // scanner; a null list throws NullPointerException.
            val modelsWithBleScanner = SettingsManager.getSettings().withoutInternalScanner!!
            return if (modelsWithBleScanner.any { it.equals(Build.MODEL, ignoreCase = true) }) {
                createHoneyWellBleScanner()
            } else {
                createHoneyWellInternalScanner()
            }
        }
        private fun createZebraScanner(): ZebraScanner{
            return ZebraScanner()
        }
        private fun createStubScanner(): StubScanner{
            return StubScanner()
        }
        private fun createHoneyWellInternalScanner(): HoneywellImagerScanner{
            return HoneywellImagerScanner()
        }
        private fun createHoneyWellBleScanner(): HoneywellBleScanner{
            return HoneywellBleScanner()
        }
    }
}
