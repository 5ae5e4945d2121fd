package lt.zennenex.hhtview.tasks

import android.content.Intent
import android.os.Environment
import android.os.Process
import android.widget.Button
import android.widget.ListView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import lt.zennenex.hhtview.ACTIVITY_RESULT_UPGRADE
import lt.zennenex.hhtview.AppTestBase
import lt.zennenex.hhtview.CHECK_CONFIG
import lt.zennenex.hhtview.LOCATION_OF_INSTALLER_APK
import lt.zennenex.hhtview.LOCATION_OF_SETTINGS
import lt.zennenex.hhtview.MSG_CFG_UPDATED
import lt.zennenex.hhtview.MSG_FAILED_TO_UPLOAD_LOG
import lt.zennenex.hhtview.MSG_SETTINGS_FAILED_CFG_UPDATE
import lt.zennenex.hhtview.MSG_SETTINGS_FAILED_UPDATE
import lt.zennenex.hhtview.PATH_OF_LOGS
import lt.zennenex.hhtview.R
import lt.zennenex.hhtview.Utils.PreferenceUtils
import lt.zennenex.hhtview.Utils.SettingsManager
import lt.zennenex.hhtview.activities.MainActivity
import lt.zennenex.hhtview.activities.SelectWorkGroupActivity
import lt.zennenex.hhtview.activities.SettingsActivity
import lt.zennenex.hhtview.core.EQApplication
import lt.zennenex.hhtview.host.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

class SoapTasksTest : AppTestBase() {
    private val storage: File get() = Environment.getExternalStorageDirectory()

    /**
     * startApp() runs first so the licence refusal is dismissed before the settings screen opens.
     */
    private fun settingsScreen(): SettingsActivity {
        startApp()
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    private fun click(activity: android.app.Activity, id: Int) = activity.findViewById<Button>(id).performClick()

    @Test
    fun configIsSavedAndThenLatest() {
        startSoap()
        device()
        val config = File(folder, "config.json")
        config.writeText(File(storage, LOCATION_OF_SETTINGS).readText().replace("\"secret\"", "\"changed\""))
        val settings = settingsScreen()

        click(settings, R.id.settingsUpdateConfig)
        waitFor("the new config") { toast() == MSG_CFG_UPDATED }
        // The saved file equals the served one, and the update records LAST_UPDATE.
        assertEquals(config.readText(), File(storage, LOCATION_OF_SETTINGS).readText())
        assertNotNull(PreferenceUtils.getDate("LAST_UPDATE"))
        // the app shuts down so that it starts again with the new config
        waitFor("the shut down") { ShadowProcess.wasKilled(Process.myPid()) }

        // Once the served config has been saved, asking again ends with
        // MSG_SETTINGS_FAILED_CFG_UPDATE.
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        click(again, R.id.settingsUpdateConfig)
        waitFor("the answer") { toast() == MSG_SETTINGS_FAILED_CFG_UPDATE }
    }

    @Test
    fun anErrorTextInPlaceOfTheConfigChangesNothing() {
        // Listens on a free loopback port and answers every request with one SOAP body whose
        // output holds only an OERROR element.
        val service = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        service.createContext("/") { exchange ->
            val answer = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<m:Output xmlns:m=\"urn:hht\"><OERROR>Device not registered</OERROR></m:Output></soap:Body></soap:Envelope>").toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        service.start()
        device(url = "http://127.0.0.1:${service.address.port}/")
        val config = File(storage, LOCATION_OF_SETTINGS).readText()
        val settings = settingsScreen()

        click(settings, R.id.settingsUpdateConfig)
        waitFor("the answer") { toast() == MSG_SETTINGS_FAILED_CFG_UPDATE }
        // Both the config file and LAST_UPDATE stay as they were before the click.
        assertEquals(config, File(storage, LOCATION_OF_SETTINGS).readText())
        assertNull(PreferenceUtils.getDate("LAST_UPDATE"))
        service.stop(0)
    }

    @Test
    fun aNewerApkGoesToTheInstallerAndOtherwiseItIsTheLatest() {
        startSoap()
        // 1.8.0-testing is newer than the app's 1.7.3 and 1.7.0 is older. The testing update
        // installs the former; the plain update ends with the failed-update toast.
        File(folder, "hhtview-1.8.0-testing.apk").writeBytes(byteArrayOf(1, 2, 3))
        File(folder, "hhtview-1.7.0.apk").writeBytes(byteArrayOf(4))
        device()
        val settings = settingsScreen()

        click(settings, R.id.settingsUpdateTesting)
        waitFor("the installer") { shadowOf(settings).peekNextStartedActivityForResult() != null }
        val install = shadowOf(settings).nextStartedActivityForResult
        assertEquals(ACTIVITY_RESULT_UPGRADE, install.requestCode)
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.action)
        // The APK bytes are copied to LOCATION_OF_INSTALLER_APK, and the install intent's data
        // points at that copy.
        assertArrayEquals(byteArrayOf(1, 2, 3), File(storage, LOCATION_OF_INSTALLER_APK).readBytes())
        assertEquals(File(storage, LOCATION_OF_INSTALLER_APK).absolutePath, install.intent.data!!.path)

        click(settings, R.id.settingsUpdate)
        waitFor("the answer") { toast() == MSG_SETTINGS_FAILED_UPDATE }
    }

    private fun logFile(): File {
        val log = File(storage, PATH_OF_LOGS + "2026-01-01.log")
        log.parentFile!!.mkdirs()
        log.writeText((1..900).joinToString("") { "line %04d\n".format(it) })
        return log
    }

    @Test
    fun logsAreUploadedInPiecesAndThenDeleted() {
        startSoap()
        device(logging = true)
        val log = logFile()
        val content = log.readText()
        val activity = startApp()
        // A preset bestServer skips the lookup, and nothing has to answer at port 1.
        EQApplication.bestServer = java.net.InetSocketAddress("127.0.0.1", 1)

        // With logging on, this check path uploads the log and deletes it once the upload is done.
        activity.getCheckResult(false, CHECK_CONFIG)
        waitFor("the upload") { !log.exists() }
        assertTrue(soap!!.calls.count { it == "POSTLOGInput" } >= 3)
        assertTrue(File(folder, "logs/${Host.ANDROID_ID}.log").readText().contains(content))
    }

    @Test
    fun wrongCredentialsFailAndTheLogsStay() {
        startSoap()
        device(logging = true, password = "wrong")
        val log = logFile()
        val activity = startApp()
        EQApplication.bestServer = java.net.InetSocketAddress("127.0.0.1", 1)

        activity.getCheckResult(false, CHECK_CONFIG)
        waitFor("the failure") { toast() == MSG_FAILED_TO_UPLOAD_LOG }
        assertTrue(log.exists())
        assertFalse(soap!!.calls.contains("POSTLOGInput"))
    }

    @Test
    fun theChosenWorkGroupBecomesActive() {
        device(groups = listOf("Warehouse", "Office"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With two groups, MainActivity finishes at once and opens SelectWorkGroupActivity.
        assertTrue(main.isFinishing)
        assertEquals(SelectWorkGroupActivity::class.java.name, nextStartedActivity()!!.component!!.className)

        val select = Robolectric.buildActivity(SelectWorkGroupActivity::class.java).setup().get()
        val list = select.findViewById<ListView>(R.id.work_groups_list_view)
        // Position 1 is "Office", the second group written by device().
        list.performItemClick(list, 1, 1)

        assertEquals("Office", SettingsManager.getSettings().getActiveConfig().name)
        assertEquals("Office - 1.7.3", EQApplication.HHTView)
        val restart = nextStartedActivity()!!
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // The restart clears the task, so MainActivity starts over with the chosen group active.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun shutDownEndsTheProcess() {
        device()
        val settings = settingsScreen()
        click(settings, R.id.shutdownApp)
        // Shutdown kills the process and finishes the settings screen.
        waitFor("the shut down") { ShadowProcess.wasKilled(Process.myPid()) }
        assertTrue(settings.isFinishing)
    }
}
