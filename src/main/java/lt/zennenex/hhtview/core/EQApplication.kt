/*
 * Holds process-wide state in the application's companion object: the current main activity, RFID
 * scanner settings, a title string, a large data buffer, a chosen server address and an action
 * timer. The instance is set when Android constructs the application, and the toast helpers use it
 * as their context, so they need the application to exist first. startAction records whether an
 * action is in progress and when, and isIdle compares that timestamp with
 * HHT_SOCKET_TIMEOUT_ACTION.
 */
package lt.zennenex.hhtview.core

import android.app.Application
import android.widget.Toast
import java.net.InetSocketAddress
import lt.zennenex.hhtview.HHT_SOCKET_TIMEOUT_ACTION
import lt.zennenex.hhtview.Utils.SoundHelper
import lt.zennenex.hhtview.activities.MainActivity
import lt.zennenex.hhtview.models.settings.Settings

class EQApplication : Application() {
    init {
        instance = this
    }

    companion object {
        var mainActivityInstance: MainActivity? = null
        var rfidScannerOn: Boolean = false
        var rfidScannerPower: Int = 20

        lateinit var instance: EQApplication

        var started: Boolean = false

        var HHTView: String = "HHTView - 1.7.3"

        var lastActionTime = 0L

        var largeData: ByteArray? = null

        var bestServer: InetSocketAddress? = null

        private var toast: Toast? = null

        /**
         * True unless an action is still marked as performed and more than HHT_SOCKET_TIMEOUT_ACTION
         * ms (one minute) have passed since it started or ended.
         */
        fun isIdle(): Boolean {
            val currentTime = System.currentTimeMillis()
            val timeDifference = currentTime - lastActionTime

            // Both conditions are needed: with performedAction false the result is true however
            // old lastActionTime is.
            return if (performedAction && timeDifference > HHT_SOCKET_TIMEOUT_ACTION) {
                false
            } else {
                true
            }

        }

        var performedAction = false

        fun startAction(start: Boolean) {
            performedAction = start
            lastActionTime = System.currentTimeMillis()
        }

        fun showToastMessage(message: String, length: Int = Toast.LENGTH_LONG) {
            // Cancelling the previous toast first keeps messages from queuing behind each other.
            toast?.cancel()
            toast = Toast.makeText(instance, message, length)
            toast?.show()
        }

        fun showErrorToastMessage(message: String, length: Int = Toast.LENGTH_LONG) {
            showToastMessage(message, length)
            SoundHelper.playError()
        }

        fun SetHHTView(settings: Settings) {
            if (settings.isMultipleWorkGroups()) {
                HHTView = "${settings.getActiveConfig().name} - 1.7.3"
            } else {
                HHTView = "HHTView - 1.7.3"
            }
        }
    }
}
