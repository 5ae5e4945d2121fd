// Stand-in for the Android host's launcher: starts the app on Robolectric with its own manifest and
// EQApplication, a config.json from stubs/device in the device's storage and the update service's
// stand-in from stubs/servers on this machine, then prints what the screen shows as it changes.
package lt.zennenex.hhtview.host

import android.app.AlertDialog
import android.os.Process
import android.view.View
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import kotlin.system.exitProcess
import lt.zennenex.hhtview.R
import lt.zennenex.hhtview.activities.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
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
        soap.start()
        Host.prepareDevice(File("stubs/device/config.json"))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        var shown = ""
        val end = System.currentTimeMillis() + 1000L * System.getProperty("start.seconds").toLong()
        while (System.currentTimeMillis() < end && !ShadowProcess.wasKilled(Process.myPid())) {
            val screen = screen(activity)
            if (screen != shown) println(screen)
            shown = screen
            Host.pump()
        }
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
        return lines.joinToString("\n")
    }
}
