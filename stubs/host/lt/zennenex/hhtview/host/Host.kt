// Stand-in for the Android host, which Robolectric plays here: it puts the device's config file,
// network and Android id in place, runs the main looper, and starts and stops the services that
// the app asks for, as Android would.
package lt.zennenex.hhtview.host

import android.app.Activity
import android.content.Intent
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.net.InetAddress
import java.time.Duration
import lt.zennenex.hhtview.LOCATION_OF_SETTINGS
import lt.zennenex.hhtview.Utils.FileManager
import lt.zennenex.hhtview.communication.SocketService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object Host {
    const val ANDROID_ID = "0a1b2c3d4e5f6789"

    private var activity: Activity? = null
    private var service: ServiceController<SocketService>? = null
    private var startId = 0

    /**
     * The device: the given config.json in its storage, a Wi-Fi network whose broadcast address is
     * this machine, and its Android id.
     */
    fun prepareDevice(config: File) {
        val storage = Environment.getExternalStorageDirectory()
        FileManager.root = storage.absolutePath
        config.copyTo(File(storage, LOCATION_OF_SETTINGS), overwrite = true)

        val application = RuntimeEnvironment.getApplication()
        val dhcp = DhcpInfo()
        dhcp.ipAddress = InetAddress.getLoopbackAddress().address
            .foldIndexed(0) { i, address, byte -> address or ((byte.toInt() and 0xFF) shl (8 * i)) }
        dhcp.netmask = -1
        shadowOf(application.getSystemService(WifiManager::class.java)).setDhcpInfo(dhcp)
        Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
    }

    /**
     * The activity on the screen. What has the focus in its window is what its currentFocus
     * answers, as on a device (Robolectric's activity keeps it apart).
     */
    fun show(activity: Activity) {
        this.activity = activity
        activity.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, focused ->
            shadowOf(activity).setCurrentFocus(focused)
        }
    }

    /**
     * One turn of the host: runs what is due on the main looper, then starts or stops the socket
     * service as the app asked.
     */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        activity?.let { shadowOf(it).setCurrentFocus(it.window.decorView.findFocus()) }
        val application = shadowOf(RuntimeEnvironment.getApplication())
        application.nextStoppedService?.let { stopService() }
        application.nextStartedService?.let { startService(it) }
        Thread.sleep(20)
    }

    fun stopService() {
        service?.destroy()
        service = null
    }

    private fun startService(intent: Intent) {
        val controller = service ?: Robolectric.buildService(SocketService::class.java, intent).create()
        service = controller
        controller.withIntent(intent).startCommand(0, ++startId)
    }
}
