// Stand-in for the Android host's launcher: starts the app on Robolectric with its own manifest and
// EQApplication, a config.json from stubs/device in the device's storage and the stand-in servers
// from stubs/servers on this machine, then prints what the screen shows as it changes.
// With -Dstart.from=licence it is a try that begins behind the licence check.
package lt.zennenex.hhtview.host

import android.app.AlertDialog
import android.os.Process
import android.view.View
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.net.InetAddress
import kotlin.system.exitProcess
import lt.zennenex.hhtview.CHECK_LICENSE
import lt.zennenex.hhtview.MSG_LICENCE_REFUSED
import lt.zennenex.hhtview.R
import lt.zennenex.hhtview.activities.MainActivity
import lt.zennenex.hhtview.views.ClientButton
import lt.zennenex.hhtview.views.ClientEditText
import lt.zennenex.hhtview.views.ClientListView
import lt.zennenex.hhtview.views.ClientTextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import stubs.HhtServer
import stubs.SoapServer

@RunWith(RobolectricTestRunner::class)
class HostLauncher {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Robolectric's own notes go to a file, so that the screen stays readable.
            System.setErr(PrintStream(FileOutputStream("target/start.log")))
            val result = JUnitCore.runClasses(HostLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    @Test
    fun start() {
        // The update service has no newer config or APK to offer: its folder starts empty.
        val soap = SoapServer(8680, File("target/service").apply { mkdirs() }, "hht", "hht-secret")
        val hht = HhtServer("HHTSTUB", InetAddress.getLoopbackAddress())
        soap.start()
        hht.start()
        Host.prepareDevice(File("stubs/device/config.json"))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.show(activity)
        var behindLicence = System.getProperty("start.from") == "licence"

        var shown = ""
        val end = System.currentTimeMillis() + 1000L * System.getProperty("start.seconds").toLong()
        while (System.currentTimeMillis() < end && !ShadowProcess.wasKilled(Process.myPid())) {
            val screen = screen(activity)
            if (screen != shown) println(screen)
            shown = screen
            Host.pump()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            if (behindLicence && dialog != null && shadowOf(dialog).message == MSG_LICENCE_REFUSED) {
                println("-- a try behind the licence check: it goes on as if the licence held")
                dialog.dismiss()
                behindLicence = false
                activity.getCheckResult(true, CHECK_LICENSE)
            }
        }
        Host.stopService()
        hht.stop()
        soap.stop()
    }

    private fun screen(activity: MainActivity): String {
        val lines = mutableListOf("== status: " + activity.findViewById<TextView>(R.id.tv_status).text)
        val progress = activity.findViewById<View>(R.id.progressBar)
        if (progress.visibility == View.VISIBLE)
            lines += "   progress: " + activity.findViewById<TextView>(R.id.tv_progressBar).text
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        if (dialog != null && dialog.isShowing)
            lines += "   dialog: " + listOfNotNull(shadowOf(dialog).title, shadowOf(dialog).message).filter { it.isNotBlank() }.joinToString(" / ") +
                " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.text + "]"
        ShadowToast.getTextOfLatestToast()?.let { lines += "   toast: $it" }
        activity.windows.values.sortedBy { it.handle }.forEach { window ->
            when (window) {
                is ClientTextView -> lines += "   label ${window.handle}: " + (window.view as TextView).text
                is ClientEditText -> lines += "   field ${window.handle}: " + (window.view as TextView).text
                is ClientButton -> lines += "   button ${window.handle}: " + window.button.text
                is ClientListView -> lines += "   list ${window.handle}: " +
                    (0 until window.listView.adapter.count).map { window.listView.adapter.getItem(it) }
            }
        }
        return lines.joinToString("\n")
    }
}
