package lt.zennenex.hhtview

import android.app.AlertDialog
import android.content.Intent
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import lt.zennenex.hhtview.Utils.FocusHelper
import lt.zennenex.hhtview.Utils.SettingsManager
import lt.zennenex.hhtview.activities.MainActivity
import lt.zennenex.hhtview.communicationObjects.Message
import lt.zennenex.hhtview.core.EQApplication
import lt.zennenex.hhtview.host.Host
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.HhtServer
import stubs.SoapServer

/**
 * The device and the stand-in servers for the tests; each test starts from a fresh app state.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /**
     * JUnit makes a new instance per test, so each test writes its device.json and server files
     * into its own folder.
     */
    protected val folder: File = Files.createTempDirectory("service").toFile()
    protected var soap: SoapServer? = null
    protected var hht: HhtServer? = null

    @Before
    fun resetApp() {
        // Static fields outlive a test in the same JVM; each one the tests touch is set back here
        // so no value leaks into the next test.
        forgetSettings()
        EQApplication.bestServer = null
        EQApplication.started = false
        EQApplication.largeData = null
        EQApplication.rfidScannerOn = false
        EQApplication.rfidScannerPower = 20
        EQApplication.startAction(false)
        FocusHelper.lastFocusID = null
    }

    @After
    fun stopServers() {
        // The wait comes after the stops, since the host service and both servers hold the sockets
        // the app's threads read from.
        Host.stopService()
        hht?.stop()
        soap?.stop()
        waitForAppThreads()
    }

    /**
     * Waits until no other thread runs the app's code, so that none left from this test (the
     * socket reader, a task, a log line) reads or caches settings after the next test's device().
     */
    private fun waitForAppThreads() {
        // Threads get 30 seconds to end; after that the test fails with their names.
        val end = System.currentTimeMillis() + 30_000L
        while (true) {
            // A thread counts when any frame of its stack is in the app's package. Test classes
            // live in that package too, so threads a test starts must also end.
            val running = Thread.getAllStackTraces().filter { (thread, stack) ->
                thread != Thread.currentThread() && stack.any { it.className.startsWith("lt.zennenex.hhtview.") }
            }.keys
            if (running.isEmpty()) return
            if (System.currentTimeMillis() > end) fail("the app's threads did not end: " + running.map { it.name })
            Thread.sleep(20)
        }
    }

    private fun forgetSettings() {
        // Clears SettingsManager's static cache so the next read parses the file again; renaming
        // that field makes this throw.
        SettingsManager::class.java.getDeclaredField("cachedSettings").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Writes the device's config.json, read afresh as at a new start; the upgrade service is the
     * SOAP stand-in when one runs.
     */
    protected fun device(
        groups: List<String> = listOf("Warehouse"),
        logging: Boolean = false,
        customNavigation: Boolean = false,
        autoUpdate: Boolean = false,
        password: String = "hht-secret",
        withoutInternalScanner: String = "",
        url: String = soap?.let { "http://127.0.0.1:${it.port()}/" } ?: ""
    ) {
        // Every group shares one upgrade config; the url default is taken at call time, so
        // startSoap() must run before device() for the SOAP server to be used.
        val workGroups = groups.joinToString(",") {
            """{"name": "$it", "workgroup": "hhtstub", "upgrade-config": {"url": "$url", "namespace": "urn:hht", "user": "hht", "password": "$password"}}"""
        }
        val config = File(folder, "device.json")
        config.writeText(
            """{"admin-password": "secret", "auto-update": $autoUpdate, "workgroups": [$workGroups],
               "without-internal-scanner": [$withoutInternalScanner],
               "device": {"keyboard": {"enable-soft-keyboard": false, "auto-show-non-scannable": true},
                          "screen": {"enable-custom-navigation": $customNavigation}, "logging": $logging}}"""
        )
        Host.prepareDevice(config)
        // Cleared again after prepareDevice, so the next settings read comes from this file.
        forgetSettings()
    }

    protected fun startSoap() {
        // Port 0 takes a free port. The user and password match device()'s defaults, so
        // device(password = "wrong") is refused.
        soap = SoapServer(0, folder, "hht", "hht-secret").apply { start() }
    }

    protected fun startHht() {
        hht = HhtServer("HHTSTUB", InetAddress.getLoopbackAddress()).apply { start() }
    }

    /**
     * Runs the host until the condition holds.
     */
    protected fun waitFor(what: String, seconds: Int = 15, condition: () -> Boolean) {
        // Host.pump() runs the app's pending main-thread work between checks; the condition is
        // tested before each pump, with no sleep.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Host.pump()
        }
    }

    protected fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Only a dialog still showing counts; a dismissed one gives null.
     */
    protected fun dialogText(): String? = latestDialog()?.takeIf { it.isShowing }?.let { shadowOf(it).message?.toString() }

    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()

    protected fun nextStartedActivity(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * MainActivity as the device starts it; the licence check refuses, as it does here.
     */
    protected fun startApp(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Dismissing it makes dialogText() null until a new dialog shows, so later waits can't
        // match this one.
        waitFor("the licence check") { dialogText() == MSG_LICENCE_REFUSED }
        latestDialog()!!.dismiss()
        return activity
    }

    /**
     * The app connected to the HHT stand-in, its screen drawn: a try behind the licence check.
     */
    protected fun connectedApp(lookup: Boolean = false): MainActivity {
        if (hht == null) startHht()
        val activity = startApp()
        // Without lookup the address is set directly; with lookup the app must find the server
        // itself.
        if (!lookup) EQApplication.bestServer = InetSocketAddress(InetAddress.getLoopbackAddress(), HHT_PORT)
        activity.getCheckResult(true, CHECK_LICENSE)
        // Both must hold: the windows drawn and both replies the server asked for sent.
        waitFor("the screen", 30) { activity.windows.size == 6 && hht!!.received.count { it.type == HhtServer.REPLY } == 2 }
        return activity
    }

    /**
     * Handles are kept as Long in the received messages, hence the conversion.
     */
    protected fun received(type: Int, handle: Int? = null): List<HhtServer.Msg> =
        hht!!.received.filter { it.type == type && (handle == null || it.handle == handle.toLong()) }

    /**
     * The messages that the app handed to the socket service.
     */
    protected fun sent(): List<Message> = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        .filter { it.action == RECEIVER_SEND_REPLY }
        .map { it.getBundleExtra(RECEIVER_DATA)!!.getSerializable(RECEIVER_MSG_OBJECT) as Message }
}
