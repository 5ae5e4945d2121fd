/*
 * Caches whether the Wi-Fi signal is weak. recalculateIfNoLevel measures it once. isWeakLevel
 * reads it and treats an unknown value as weak. resetLevel clears the cache.
 */
package lt.zennenex.hhtview.Utils

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import lt.zennenex.hhtview.core.EQApplication

class WifiHelper {
    companion object {
        private const val levelCount: Int = 10
        private const val weakLevel: Int = 2
        /**
         * Null means the signal has not been measured since the last reset.
         */
        private var isWeakLevel: Boolean? = null
        private var wifiManager: WifiManager
        fun isWeakLevel(): Boolean {
            return isWeakLevel ?: true
        }

        fun recalculateIfNoLevel() {
            if (SettingsManager.getSettings().device?.slowWifi!!) return

            if (isWeakLevel == null) {
                val info: WifiInfo = wifiManager.connectionInfo
                // The RSSI maps to levels 0 to 9. Levels 0, 1 and 2 count as weak.
                val level: Int = WifiManager.calculateSignalLevel(info.rssi, levelCount)
                isWeakLevel = level <= weakLevel
            }
        }

        fun resetLevel() {
            isWeakLevel = null
        }

        init {
            wifiManager = EQApplication.instance.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        }
    }
}
