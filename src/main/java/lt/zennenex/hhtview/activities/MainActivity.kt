/*
 * Runs the startup checks in a fixed chain, then connects to the HHT server through SocketService
 * and shows the windows the server describes. Startup goes onCreate, checkUpdate, then
 * getCheckResult, with each background task calling getCheckResult back under its step name until
 * UPLOAD_LOGS reaches connect. connect looks up a server on a worker thread when none is known
 * yet, then starts the service. resolveMessage routes each incoming message by handle through the
 * shared windows map, and new frames wait in viewBuffer until refreshWindow attaches them. User
 * actions go back as Message objects in broadcasts limited to this package, and scanner results go
 * to the focused edit control.
 */
package lt.zennenex.hhtview.activities

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.lang.ref.WeakReference
import java.util.concurrent.FutureTask
import lt.zennenex.hhtview.ACTIVITY_RESULT_UPGRADE
import lt.zennenex.hhtview.CAMERA_REQUEST_CODE
import lt.zennenex.hhtview.CHECK_CONFIG
import lt.zennenex.hhtview.CHECK_LICENSE
import lt.zennenex.hhtview.CHECK_UPDATE
import lt.zennenex.hhtview.ENTER_PASSWORD_MESSAGE
import lt.zennenex.hhtview.HHT_STATUS_CONNECTING
import lt.zennenex.hhtview.HHT_STATUS_UPLOADING_PHOTO
import lt.zennenex.hhtview.INVALID_PASSWORD_MESSAGE
import lt.zennenex.hhtview.MSG_CFG_UPDATED
import lt.zennenex.hhtview.MSG_LICENCE_REFUSED
import lt.zennenex.hhtview.MSG_UPDATE_CANCELED
import lt.zennenex.hhtview.NO_SERVERS_FOUND
import lt.zennenex.hhtview.NO_WORKGROUP_SET
import lt.zennenex.hhtview.PHOTO_URI_NAME
import lt.zennenex.hhtview.PROCESS_TERMINATED
import lt.zennenex.hhtview.R
import lt.zennenex.hhtview.RECEIVER_APP_READY
import lt.zennenex.hhtview.RECEIVER_DATA
import lt.zennenex.hhtview.RECEIVER_MSG_OBJECT
import lt.zennenex.hhtview.RECEIVER_NO_SERVERS
import lt.zennenex.hhtview.RECEIVER_PERMISSION
import lt.zennenex.hhtview.RECEIVER_RESTART_SERVER
import lt.zennenex.hhtview.RECEIVER_SEND_CLOSE
import lt.zennenex.hhtview.RECEIVER_SEND_REPLY
import lt.zennenex.hhtview.RECORD_REQUEST_CODE
import lt.zennenex.hhtview.RESTART_SOCKETS
import lt.zennenex.hhtview.RFID_SCANNER_ENABLE
import lt.zennenex.hhtview.SCANNER_SCAN
import lt.zennenex.hhtview.UPLOAD_LOGS
import lt.zennenex.hhtview.Utils.DeviceUtils
import lt.zennenex.hhtview.Utils.DisplayUtils
import lt.zennenex.hhtview.Utils.FocusHelper
import lt.zennenex.hhtview.Utils.KeyboardHelper
import lt.zennenex.hhtview.Utils.Logger
import lt.zennenex.hhtview.Utils.PhotoHelper
import lt.zennenex.hhtview.Utils.RenderHelper
import lt.zennenex.hhtview.Utils.SSLConnectionVerifier
import lt.zennenex.hhtview.Utils.SettingsManager
import lt.zennenex.hhtview.Utils.VirtualKeyboardHelper
import lt.zennenex.hhtview.Utils.VisibilityUtils
import lt.zennenex.hhtview.communication.MessageManager
import lt.zennenex.hhtview.communication.SocketService
import lt.zennenex.hhtview.communicationObjects.Message
import lt.zennenex.hhtview.core.EQApplication
import lt.zennenex.hhtview.enums.LogDirections
import lt.zennenex.hhtview.enums.LogStage
import lt.zennenex.hhtview.enums.MessageTypes
import lt.zennenex.hhtview.models.settings.Settings
import lt.zennenex.hhtview.models.settings.UpgradeConfig
import lt.zennenex.hhtview.scanner.IScanner
import lt.zennenex.hhtview.scanner.ScannerFactory
import lt.zennenex.hhtview.serverLookup.Lookup
import lt.zennenex.hhtview.tasks.CheckLicenceTask
import lt.zennenex.hhtview.tasks.KillTask
import lt.zennenex.hhtview.tasks.PushLogsTask
import lt.zennenex.hhtview.tasks.UpdateAndroidTask
import lt.zennenex.hhtview.tasks.UpdateConfigurationTask
import lt.zennenex.hhtview.views.ClientDesktop
import lt.zennenex.hhtview.views.ClientEditText
import lt.zennenex.hhtview.views.ClientWindow

/**
 * The launcher activity: runs the startup checks, connects to the HHT server, draws the windows the
 * server sends and sends back what the user does.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Members here are shared by every instance, so code with no MainActivity reference can read
     * and set remoteAppReady.
     */
    companion object {
        /**
         * False while the server is busy with a command or a refresh.
         */
        var remoteAppReady = false

        /**
         * Button colours: white text stays readable on both blues.
         */
        const val colorMainBlue: Int = 0xFF003E7E.toInt()
        const val colorLightBlue: Int = 0xFF4A7FB8.toInt()
        const val colorPink: Int = 0xFFFF1493.toInt()
    }

    /**
     * A view with its top position on screen.
     */
    class ViewItem(val item: View, val topPosition: Int)

    /**
     * Set first in onCreate. When the work-group check sends the user away, the rest of onCreate
     * never runs, so desktop and scanner stay uninitialised in that instance.
     */
    lateinit var settings: Settings
    /**
     * Set when the socket service starts and cleared by stopCommander, so stopCommander stops that
     * service only once.
     */
    var serviceIntent: Intent? = null
    var futureTask: FutureTask<Boolean>? = null

    /**
     * Every window by its handle; handle 0 is the desktop.
     */
    val windows = HashMap<Long, ClientWindow>()

    /**
     * Top-level frames waiting to be attached to the screen at the next commit.
     */
    val viewBuffer = mutableListOf<View>()

    /**
     * The window under handle 0. It is created in onCreate and stored in windows, so messages for
     * handle 0 reach it.
     */
    private lateinit var desktop: ClientDesktop
    private lateinit var scanner: IScanner
    /**
     * Guards onDestroy. The early return in onCreate finishes the activity before any receiver is
     * registered, and unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private var receiversRegistered = false
    /**
     * The control last reported through setHandler. Its view id is used as a window handle for
     * scans and for the white-screen fix.
     */
    private var focusedView: View? = null
    /**
     * Kept so askReconnect builds no second dialog while one is still showing.
     */
    private var reconnectDialog: AlertDialog? = null
    /**
     * Where the camera writes the photo. It is saved in onSaveInstanceState and read back in
     * onCreate, so it survives the activity being recreated while the camera app runs.
     */
    private var photoUri: Uri? = null
    /**
     * Handle of the window that asked for a photo. It outlives the permission request, so the
     * retry in onRequestPermissionsResult opens the camera for the same window.
     */
    private var photoHandle: Long = 0
    /**
     * Created on the first playSound call, not when the activity starts.
     */
    private val toneGenerator by lazy { ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME) }

    /**
     * Read again on each access from the active config, so every startup task sees the current
     * value. A null value counts as no update service.
     */
    private val upgradeConfig: UpgradeConfig?
        get() = settings.getActiveConfig().upgradeConfig

    /**
     * Receives the status broadcasts that registerReceivers filters for.
     */
    private val serviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // On the ready broadcast the progress bar is hidden and the label goes back to the
                // HHTView text set at startup.
                RECEIVER_APP_READY -> {
                    hideProgressBar()
                    changeStatusLabel(EQApplication.HHTView)
                }
                // Only asked while the connection is wanted, not after the server quit.
                RECEIVER_RESTART_SERVER -> if (RegisterReceiverServiceIntentReference(this@MainActivity).get() != null) askReconnect(null)
                // Unlike the restart case, the dialog here is titled with NO_SERVERS_FOUND.
                RECEIVER_NO_SERVERS -> askReconnect(NO_SERVERS_FOUND)
            }
        }
    }

    /**
     * A scan goes only to the focused control, and only when its window is a ClientEditText. With
     * no focus, or with another kind of window, the scan is dropped.
     */
    private val scanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // scanner is set by now, because registerReceivers runs only after ScannerFactory has
            // created it in onCreate.
            val result = scanner.getResult(intent)
            val window = focusedView?.let { getWindowByHandle(it.id) }
            if (window is ClientEditText) window.sendDataFromScanner(result.barcode, result.type)
        }
    }

    /**
     * The order matters. Settings are read before the work-group check, the desktop is in windows
     * before any message can arrive, and receivers are registered before checkUpdate starts the
     * chain that leads to the connection.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before anything else, so code reaching EQApplication.mainActivityInstance finds this
        // instance. onDestroy compares against it.
        EQApplication.mainActivityInstance = this
        settings = SettingsManager.getSettings()
        // With no active work group the user picks one first. finish and return leave everything
        // below unset.
        if (settings.hasNotActiveWorkGroup()) {
            startActivity(Intent(this, SelectWorkGroupActivity::class.java))
            finish()
            return
        }
        EQApplication.SetHHTView(settings)

        setContentView(R.layout.activity_main)
        // Null on a fresh start. After recreation it is the photo path saved in
        // onSaveInstanceState.
        photoUri = savedInstanceState?.getParcelable(PHOTO_URI_NAME)
        // Tapping the status label opens the password dialog that guards the settings screen.
        findViewById<TextView>(R.id.tv_status).setOnClickListener { openSettingsWindow() }
        changeStatusLabel(EQApplication.HHTView)
        applyScreenSettings()

        desktop = ClientDesktop(this)
        // Stored under 0L directly rather than through registerWindow, which would key it by its
        // own handle.
        windows[0L] = desktop

        SSLConnectionVerifier.trustPlatformCertificates()
        scanner = ScannerFactory.createScanner()
        scanner.setProfile(this)
        registerReceivers()

        // Starts the startup chain that getCheckResult carries on.
        checkUpdate()
    }

    override fun onDestroy() {
        if (receiversRegistered) {
            unregisterReceiver(serviceReceiver)
            unregisterReceiver(scanReceiver)
            // A MainActivity started in this one's place keeps its own handler.
            if (EQApplication.mainActivityInstance === this) MessageManager.setHandler(null)
        }
        val intent = OnDestroyServiceIntentReference(this).get()
        if (intent != null) stopService(intent as Intent)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(PHOTO_URI_NAME, photoUri)
    }

    /**
     * Runs each time the window regains focus and reapplies the bar settings.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) DisplayUtils.stabilizeDisplayBars()
    }

    /**
     * Keys that no control took go to the window that had the focus last.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // With no focused view, the key is consumed here and passed to KeyboardHelper along with
        // all windows. Otherwise the framework's default handling runs.
        if (currentFocus == null) {
            KeyboardHelper.pressButton(windows, keyCode)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun applyScreenSettings() {
        // Both device and screen settings must be present, or this throws NullPointerException
        // during onCreate.
        val screen = settings.device!!.screen!!
        DisplayUtils.stabilizeDisplayBars(window, screen.showStatusBar, screen.showNavigationBar, null)
        // Any other orientation value leaves requestedOrientation unchanged.
        when (screen.orientation) {
            "portrait" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        val navigation = findViewById<View>(R.id.navigation_layout)
        if (screen.enableCustomNavigation) VisibilityUtils.show(navigation) else VisibilityUtils.hide(navigation)

        val keyboard = findViewById<ViewGroup>(R.id.keyboard_main_container)
        // The full and numeric keyboard layouts are found by tag inside the keyboard container.
        VirtualKeyboardHelper.initButtons(keyboard.findViewWithTag("full"), keyboard.findViewWithTag("numbers"))
        findViewById<Button>(R.id.keyboard_toggle).setOnClickListener { VirtualKeyboardHelper.toggle(keyboard) }
    }

    /**
     * Once this returns, receiversRegistered is true and MessageManager holds a handler built from
     * this activity.
     */
    private fun registerReceivers() {
        val serviceFilter = IntentFilter()
        serviceFilter.addAction(RECEIVER_APP_READY)
        serviceFilter.addAction(RECEIVER_RESTART_SERVER)
        serviceFilter.addAction(RECEIVER_NO_SERVERS)
        val scanFilter = IntentFilter(SCANNER_SCAN)
        scanFilter.addCategory(Intent.CATEGORY_DEFAULT)
        // Scans come from the scanner's own app; the service's broadcasts only from this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(serviceReceiver, serviceFilter, Context.RECEIVER_NOT_EXPORTED)
            registerReceiver(scanReceiver, scanFilter, Context.RECEIVER_EXPORTED)
        } else {
            // Before Android 13 the service receiver is guarded by RECEIVER_PERMISSION instead,
            // and the scan receiver has no guard.
            registerReceiver(serviceReceiver, serviceFilter, RECEIVER_PERMISSION, null)
            registerReceiver(scanReceiver, scanFilter)
        }
        receiversRegistered = true
        MessageManager.setHandler(RegisterReceiverConsumer(this))
    }

    //region Startup checks
    private fun checkUpdate() {
        // The update runs only when autoUpdate is on and an update service is configured.
        // Otherwise the chain moves on as if no update was found.
        if (settings.autoUpdate && hasUpgradeService())
            UpdateAndroidTask(WeakReference(this), upgradeConfig).execute()
        else
            getCheckResult(false, CHECK_UPDATE)
    }

    /**
     * A null config and an empty config both count as no service.
     */
    private fun hasUpgradeService(): Boolean = upgradeConfig?.isEmpty() == false

    /**
     * Each startup check reports here and the next one starts: update, licence, config, logs,
     * then the connection. A refused licence stops the chain; a new config shuts the app down.
     */
    fun getCheckResult(result: Boolean, action: String) {
        // Example: with no update service configured, CheckLicenceTask returns false, so
        // CHECK_LICENSE shows MSG_LICENCE_REFUSED and connect is never reached.
        when (action) {
            // The licence is checked whatever the update result was.
            CHECK_UPDATE -> CheckLicenceTask(WeakReference(this), upgradeConfig).execute()
            CHECK_LICENSE -> when {
                !result -> showWarningMessage(MSG_LICENCE_REFUSED)
                hasUpgradeService() -> UpdateConfigurationTask(WeakReference(this), upgradeConfig).execute()
                else -> getCheckResult(false, CHECK_CONFIG)
            }
            CHECK_CONFIG -> when {
                result -> {
                    EQApplication.showToastMessage(MSG_CFG_UPDATED)
                    // KillTask waits 5000 ms, then stops the socket service, finishes the
                    // activities and ends the process.
                    KillTask(this).execute(5000L)
                }
                // Logs are pushed only when device logging is on and a service exists. The else
                // branch skips straight to UPLOAD_LOGS.
                settings.device!!.logging!! && hasUpgradeService() -> PushLogsTask(WeakReference(this), upgradeConfig).execute()
                else -> getCheckResult(true, UPLOAD_LOGS)
            }
            // The result flag is ignored here, so the connection starts either way.
            UPLOAD_LOGS -> connect()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // A cancelled install only shows a toast.
            ACTIVITY_RESULT_UPGRADE -> if (resultCode == RESULT_CANCELED) EQApplication.showToastMessage(MSG_UPDATE_CANCELED)
            CAMERA_REQUEST_CODE -> if (resultCode == RESULT_OK) {
                // The photo is put in EQApplication.largeData, and the server is told with
                // HHTM_GET_PHOTO under the handle that openCamera saved.
                EQApplication.largeData = PhotoHelper().getPhoto(this, photoUri)
                changeStatusLabel(HHT_STATUS_UPLOADING_PHOTO)
                sendMessage(Message(MessageTypes.HHTM_GET_PHOTO, photoHandle))
            }
        }
    }
    //endregion

    //region Connection
    private fun connect() {
        // Without settings nothing is tried. The warning stays on the label after its dialog
        // closes.
        if (settings.isNullOrEmpty) {
            showWarningMessage(NO_WORKGROUP_SET)
            return
        }
        changeStatusLabel(HHT_STATUS_CONNECTING)
        // A server found earlier is reused without a new lookup.
        if (EQApplication.bestServer != null) {
            startSocketService()
            return
        }
        // Lookup.send runs off the UI thread, and startSocketService then reads bestServer back on
        // the UI thread, where it may show a dialog.
        Thread {
            Lookup(this).send()
            runOnUiThread { startSocketService() }
        }.start()
    }

    private fun startSocketService() {
        val server = EQApplication.bestServer
        // If no server is known even after the lookup, the user is asked whether to retry, and Yes
        // runs connect again.
        if (server == null) {
            askReconnect(NO_SERVERS_FOUND)
            return
        }
        // Kept in serviceIntent so stopCommander can stop this service later.
        serviceIntent = Intent(this, SocketService::class.java).putExtra("service", server)
        startService(serviceIntent)
    }

    private fun askReconnect(title: String?) {
        // A broadcast and a failed lookup can both ask, but only one dialog shows at a time.
        if (reconnectDialog?.isShowing == true) return
        // The dialog cannot be cancelled. The user must pick Yes, which runs connect again, or No,
        // which ends the app through KillTask with no delay.
        reconnectDialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(RESTART_SOCKETS)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { _, _ -> connect() }
            .setNegativeButton(R.string.no) { _, _ -> KillTask(this).execute() }
            .create()
        reconnectDialog!!.setOnShowListener(AskReconnectOnShowListener)
        reconnectDialog!!.show()
    }

    /**
     * The message goes both to the status label and to a dialog, so it stays visible after the
     * dialog closes.
     */
    private fun showWarningMessage(message: String) {
        changeStatusLabel(message)
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok, ShowWarningMessageOnClickListener)
            .show()
    }

    fun stopCommander() {
        // setPackage keeps the close broadcast inside this app. The service is then stopped, the
        // desktop's children are destroyed and the label is updated.
        sendBroadcast(Intent(RECEIVER_SEND_CLOSE).setPackage(packageName))
        serviceIntent?.let { stopService(it) }
        serviceIntent = null
        desktop.destroyChildren()
        changeStatusLabel(PROCESS_TERMINATED)
    }
    //endregion

    //region Windows and messages in
    fun registerWindow(window: ClientWindow) {
        // Registering a window again under the same handle replaces the old entry.
        windows[window.handle] = window
    }

    fun unregisterWindow(window: ClientWindow) {
        windows.remove(window.handle)
    }

    /**
     * View ids are Int and handles are Long, so the id is widened before the lookup.
     */
    fun getWindowByHandle(handle: Int): ClientWindow? = windows[handle.toLong()]

    /**
     * Only logs the start or end of rendering. refreshWindow calls it with false.
     */
    fun setRendering(rendering: Boolean) {
        Logger.log(if (rendering) Logger.RenderStart else Logger.RenderFinish)
    }

    /**
     * The window with the message's handle handles it; a reply it gives goes back to the server
     * under the same handle and sequence id.
     */
    fun resolveMessage(message: Message) {
        // A message for an unknown handle is logged and dropped.
        val window = windows[message.handle]
        if (window == null) {
            Logger.log("No window for the message ${message.message}", LogDirections.IN, LogStage.UNKNOWN, message.handle)
            return
        }

        // A null reply means the window sends no answer.
        val reply = window.onMessage(message, this) ?: return
        val answer = Message(MessageTypes.HHTM_REPLY, message.handle)
        // Copying the sequence id ties the reply to the message it answers.
        answer.sequenceId = message.sequenceId
        reply.data?.let { answer.setData(it) }
        sendMessage(answer)
    }

    /**
     * Closes a batch: attaches the new frames and their children and puts the focus back.
     */
    fun refreshWindow() {
        // Frames are attached only here. The buffer is then cleared, because adding a view that
        // already has a parent throws IllegalStateException.
        val container = findViewById<ConstraintLayout>(R.id.constraintLayout)
        viewBuffer.forEach { container.addView(it) }
        viewBuffer.clear()
        // childControls may be null, in which case no tree is refreshed.
        desktop.childControls?.forEach { RenderHelper.refreshViewTree(it) }
        // The focused window may be null here, with no focus or no window for its id.
        VisibilityUtils.fixWhiteScreen(focusedView?.let { getWindowByHandle(it.id) }, desktop)
        setRendering(false)
    }

    /**
     * Records the control that holds the focus; the server's own focus also becomes the last
     * focused id, which keys without a focused control go to.
     */
    fun setHandler(view: View, fromServer: Boolean = false) {
        focusedView = view
        if (fromServer) FocusHelper.setLastFocusId(view.id)
    }
    //endregion

    //region Messages out
    private fun sendMessage(message: Message) {
        // The Message travels as a Serializable inside a Bundle under RECEIVER_DATA, in a
        // broadcast limited to this package.
        val bundle = Bundle()
        bundle.putSerializable(RECEIVER_MSG_OBJECT, message)
        sendBroadcast(Intent(RECEIVER_SEND_REPLY).putExtra(RECEIVER_DATA, bundle).setPackage(packageName))
    }

    /**
     * parameter stays null unless a value is given.
     */
    private fun sendMessage(type: MessageTypes, handle: Long, parameter: Long? = null) {
        val message = Message(type, handle)
        message.parameter = parameter
        sendMessage(message)
    }

    fun sendGotFocus(handle: Long) = sendMessage(MessageTypes.HHTM_FOCUSGAINED, handle)

    fun sendLostFocus(handle: Long) = sendMessage(MessageTypes.HHTM_FOCUSLOST, handle)

    fun sendActivity(handle: Long) = sendMessage(MessageTypes.HHTM_ACTIVITY, handle)

    fun sendRefresh(handle: Long) = sendMessage(MessageTypes.HHTM_REFRESH, handle)

    /**
     * The list index is sent as the parameter, widened to Long.
     */
    fun sendListItemChanged(handle: Long, index: Int) = sendMessage(MessageTypes.HHTM_SELECTIONCHANGED, handle, index.toLong())

    fun sendCommand(handle: Long, command: Long) {
        // Among the send methods, only commands tell EQApplication that an action has started, and
        // they do so before the message goes out.
        EQApplication.startAction(true)
        sendMessage(MessageTypes.HHTM_COMMAND, handle, command)
    }

    fun sendTextChanged(handle: Long, text: String, labelKind: Long) {
        val message = Message(MessageTypes.HHTM_TEXTCHANGED, handle)
        message.setData(text)
        // The text goes in data and labelKind in parameter.
        message.parameter = labelKind
        sendMessage(message)
    }

    fun sendRCData(handle: Long, sequenceId: Int, text: String) {
        val message = Message(MessageTypes.HHTM_RCDATA, handle)
        // Uses the caller's sequence id, unlike the other sends, which never set one.
        message.sequenceId = sequenceId
        message.setData(text)
        sendMessage(message)
    }
    //endregion

    //region Status
    fun changeStatusLabel(text: String) {
        // Touches a view, so it must run on the UI thread.
        findViewById<TextView>(R.id.tv_status).text = text
    }

    fun showProgressBar() {
        VisibilityUtils.show(findViewById(R.id.progressBar))
    }

    fun hideProgressBar() {
        VisibilityUtils.hide(findViewById(R.id.progressBar))
    }

    /**
     * Sets the progress text, then shows the bar. hideStatusBar clears the text and hides it.
     */
    fun showStatusBar(text: String) {
        findViewById<TextView>(R.id.tv_progressBar).text = text
        showProgressBar()
    }

    fun hideStatusBar() {
        findViewById<TextView>(R.id.tv_progressBar).text = ""
        hideProgressBar()
    }

    fun playSound() {
        // A 150 ms beep on the alarm stream at full volume.
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
    }
    //endregion

    //region Scanner and camera
    fun setScanner(action: String) {
        scanner.setScanner(this, action)
    }

    fun setRFIDScanner(action: String) {
        // Any action other than RFID_SCANNER_ENABLE turns the RFID scanner off.
        scanner.setRFIDScanner(this, action == RFID_SCANNER_ENABLE)
    }

    /**
     * True for any camera on the device, front or back.
     */
    fun hasCamera(): Boolean = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    /**
     * Takes a photo for the window; the camera permission is asked first when it is missing.
     */
    fun openCamera(handle: Long) {
        photoHandle = handle
        // Without the permission, the request is made and this call ends.
        // onRequestPermissionsResult calls openCamera again once it is granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), RECORD_REQUEST_CODE)
            return
        }
        // The camera app writes the full photo to this Uri, and FLAG_GRANT_WRITE_URI_PERMISSION
        // lets it write there.
        photoUri = PhotoHelper().getOutputPhotoFileUri(this)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, CAMERA_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denial, or an empty result array, leaves the camera closed and sends nothing to the
        // server.
        if (requestCode == RECORD_REQUEST_CODE && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
            openCamera(photoHandle)
    }
    //endregion

    /**
     * The settings window: the admin password opens the settings screen.
     */
    private fun openSettingsWindow() {
        // show() comes before findViewById, because the dialog's views exist only once it is
        // shown.
        val dialog = AlertDialog.Builder(this)
            .setTitle(ENTER_PASSWORD_MESSAGE)
            .setView(R.layout.dialog_password)
            .show()
        val password = dialog.findViewById<EditText>(R.id.password)
        password.setOnKeyListener(OpenSettingsWindowOnKeyListener(dialog))
        val androidId = dialog.findViewById<TextView>(R.id.tv_android_id)
        // Shows the device's Android id, the same value that CheckLicenceTask verifies the licence
        // against.
        androidId.text = DeviceUtils.androidId
        androidId.setOnClickListener(ShowAndroidIdOnClickListener)
        dialog.findViewById<Button>(R.id.button_no).setOnClickListener(OpenSettingsWindowOnClickListener(dialog))
        dialog.findViewById<Button>(R.id.button_yes).setOnClickListener {
            // An empty entry is always refused, whatever settings.password holds.
            if (password.text.isNotEmpty() && password.text.toString() == settings.password) {
                dialog.dismiss()
                startActivity(Intent(this, SettingsActivity::class.java))
            } else {
                EQApplication.showToastMessage(INVALID_PASSWORD_MESSAGE)
            }
        }
    }
}
