// Stand-in for the Android host, which Robolectric plays here: it puts the device's config file,
// network and Android id in place, runs the main looper, and starts and stops the services that
// the app asks for, as Android would. DeviceActivityShadow (named in robolectric.properties) gives
// an activity's focus as a device does.
package lt.zennenex.hhtview.host

import android.app.Activity
import android.content.Intent
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

object Host {
    const val ANDROID_ID = "0a1b2c3d4e5f6789"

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
     * One turn of the host: runs what is due on the main looper, then starts or stops the socket
     * service as the app asked.
     */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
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

/**
 * An activity's currentFocus is what has the focus in its window, as on a device (Robolectric's own
 * activity answers only what was set on it).
 */
@Implements(Activity::class)
class DeviceActivityShadow : ShadowActivity() {
    @Implementation
    public override fun getCurrentFocus(): View? = realActivity.window.peekDecorView()?.findFocus()
}
