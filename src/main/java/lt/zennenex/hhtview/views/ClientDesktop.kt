/*
 * Handles the remote side's messages for the top-level desktop window: status bar text, the
 * refresh cycle, beeps and toasts, closing, RFID remote-control commands and the usable screen
 * rectangle. REFRESHSTART and REFRESHEND toggle the shared MainActivity.remoteAppReady flag, and
 * the private status helpers read that flag to decide whether text is kept in hhtStatus or goes
 * straight to the status line. RFID commands update EQApplication scanner state and answer through
 * appContext.sendRCData rather than through the returned Reply. setFocus hands focus to the
 * topmost usable child window, and onCommand starts a refresh that a later REFRESHEND completes.
 */
package lt.zennenex.hhtview.views

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.view.View

import lt.zennenex.hhtview.HHT_STATUS_REFRESHING
import lt.zennenex.hhtview.HHT_STATUS_WAITING_RESPONSE
import lt.zennenex.hhtview.R
import lt.zennenex.hhtview.RFID_CLOSE
import lt.zennenex.hhtview.RFID_CONTROLLER_PREFIX
import lt.zennenex.hhtview.RFID_INVENTORY
import lt.zennenex.hhtview.RFID_LIST
import lt.zennenex.hhtview.RFID_OK
import lt.zennenex.hhtview.RFID_OPEN
import lt.zennenex.hhtview.RFID_SCANNER_DISABLE
import lt.zennenex.hhtview.RFID_SCANNER_ENABLE
import lt.zennenex.hhtview.RFID_SET_PLATFORM
import lt.zennenex.hhtview.RFID_SET_POWER
import lt.zennenex.hhtview.RFID_STOP
import lt.zennenex.hhtview.Utils.Logger
import lt.zennenex.hhtview.Utils.SettingsManager
import lt.zennenex.hhtview.activities.MainActivity
import lt.zennenex.hhtview.communicationObjects.Message
import lt.zennenex.hhtview.communicationObjects.Reply
import lt.zennenex.hhtview.core.EQApplication
import lt.zennenex.hhtview.enums.MessageTypes

class ClientDesktop(context: Context) : ClientWindow(context) {
    /**
     * Holds the status text kept while the remote app is not ready; showStatus can append lines to
     * it, and REFRESHEND shows it again unless it is the ready text.
     */
    private var hhtStatus: String = ""

    /**
     * Handled cases return their reply directly, while HHTM_SHORTMESSAGE and unmatched types leave
     * the when and reach ClientWindow.onMessage. Any exception inside the try is logged and yields
     * a null reply.
     */
    override fun onMessage(message: Message?, context: Context): Reply? {
        // A null message is rejected before the try, so this exception reaches the caller instead
        // of being logged.
        if(message==null){
            throw java.lang.NullPointerException()
        }
        try {
            when (message.message) {
                MessageTypes.HHTM_HIDESTATUS -> {
                    appContext.hideStatusBar()
                    return null
                }
                MessageTypes.HHTM_SHOWSTATUS -> {
                    val str = message.dataStringFromDefault()
                    if (str != null) {
                        appContext.showStatusBar(str)
                    }
                    return null
                }
                MessageTypes.HHTM_REFRESHSTART -> {
                    // The flag is cleared first so that showStatus stores the text in hhtStatus
                    // and shows it as app status.
                    MainActivity.remoteAppReady = false
                    showStatus(HHT_STATUS_REFRESHING, false)
                    return null
                }
                MessageTypes.HHTM_REFRESHEND -> {
                    // showReadyStatus runs before the flag is set. When remoteAppReady was false,
                    // it sets hhtStatus to EQApplication.HHTView, so the check below falls to
                    // showAppReadyStatus. A different stored status is shown again only when the
                    // flag was already true.
                    showReadyStatus()
                    MainActivity.remoteAppReady = true
                    // !== compares references, so text equal to EQApplication.HHTView held in a
                    // different String instance counts as a custom status.
                    if (hhtStatus.isNotEmpty() && hhtStatus !== EQApplication.HHTView) {
                        showAppStatus(hhtStatus)
                    } else {
                        showAppReadyStatus()
                    }
                    appContext.playSound()
                    setFocus()
                    return null
                }
                // There is no return here: after the sound and toast, control leaves the when and
                // the message also goes to ClientWindow.onMessage.
                MessageTypes.HHTM_SHORTMESSAGE -> {
                    appContext.playSound()
                    val text = message.dataStringFromDefault()

                    if (text != null) {
                        EQApplication.showToastMessage(text)
                    }
                }
                // The desktop makes no layout change and sends a null reply.
                MessageTypes.HHTM_SETRECTANGLE -> {
                    return null
                }
                MessageTypes.HHTM_QUIT -> {
                    closeCommander()
                    return null
                }
                MessageTypes.HHTM_RCCOMMAND -> {
                    // The command is lower-cased and trimmed, so the prefix and the constants
                    // below match without regard to case, and this normalized text is what the
                    // reply echoes.
                    var str = message.dataStringFromDefault()
                    if (str != null) {
                        str = str.lowercase().trim()
                    }
                    var isHandled = false
                    var replyText = ""
                    if (str != null && str.startsWith(RFID_CONTROLLER_PREFIX)) {
                        // Removes the controller prefix and any spaces after it, leaving the
                        // subcommand that is matched below.
                        var rfidCommand = str.removePrefix(RFID_CONTROLLER_PREFIX)
                        rfidCommand = rfidCommand.trim()
                        if (rfidCommand.startsWith(RFID_SET_POWER)) {
                            var powerText = rfidCommand.removePrefix(RFID_SET_POWER)
                            powerText = powerText.trim()
                            val power = powerText.toIntOrNull()
                            // Only positive integers are stored, and they are then clamped into
                            // 5..30: "3" becomes 5 and "45" becomes 30, while "0" or a non-number
                            // leaves the power unchanged. This branch sets no reply by itself.
                            if (power != null && power > 0) {
                                EQApplication.rfidScannerPower = power
                                if (power < 5 || power > 30) {
                                    if(power < 5){
                                        EQApplication.rfidScannerPower = 5
                                    }
                                    if(power > 30){
                                        EQApplication.rfidScannerPower = 30
                                    }
                                }
                            }
                        }
                        // Scanner state is switched only when it differs, so a repeated STOP,
                        // CLOSE or INVENTORY does not call setRFIDScanner again, yet each one
                        // still replies with RFID_OK.
                        when (rfidCommand) {
                            RFID_OPEN -> {
                                replyText = RFID_OK
                                isHandled = true
                            }
                            RFID_STOP -> {
                                if(EQApplication.rfidScannerOn){
                                    appContext.setRFIDScanner(RFID_SCANNER_DISABLE)
                                    EQApplication.rfidScannerOn = false
                                }
                                replyText = RFID_OK
                                isHandled = true
                            }
                            RFID_CLOSE -> {
                                if(EQApplication.rfidScannerOn){
                                    appContext.setRFIDScanner(RFID_SCANNER_DISABLE)
                                    EQApplication.rfidScannerOn = false
                                }
                                replyText = RFID_OK
                                isHandled = true
                            }
                            RFID_INVENTORY -> {
                                if(!EQApplication.rfidScannerOn){
                                    appContext.setRFIDScanner(RFID_SCANNER_ENABLE)
                                    EQApplication.rfidScannerOn = true
                                }
                                replyText = RFID_OK
                                isHandled = true
                            }
                        }
                    }
                    // RFID_LIST is compared with the whole normalized text, not with the
                    // subcommand after the prefix.
                    if (str != null && str == RFID_LIST) {
                        replyText = RFID_SET_PLATFORM
                        isHandled = true
                    }

                    // Unrecognized commands get no RC reply at all. The reply is the normalized
                    // command, a colon and the result text; a null message handle throws and ends
                    // in the catch.
                    if (isHandled) {
                        val templateReply = str + ":" + replyText
                        appContext.sendRCData(message.handle!!, message.sequenceId, templateReply)
                    }
                    return null
                }
                MessageTypes.HHTM_GETRECTANGLE -> {
                    // Missing device or screen settings throw here and end in the catch with a
                    // null reply.
                    val bottomMargin = SettingsManager.getSettings().device!!.screen!!.bottomMargin!!
                    val navView: View = appContext.findViewById<View>(R.id.navigation_layout)
                    var navHeight: Int = 0
                    var navWidth: Int = 0
                    // A wide navigation bar takes height, a tall one takes width
                    if(navView.height < navView.width){
                        navHeight = navView.height
                    } else {
                        navWidth = navView.width
                    }

                    // Example: a 1080x150 navigation view gives navHeight 150 and navWidth 0. With
                    // a scroll view width of 1080, a measured height of 1800 and a bottomMargin of
                    // 20, the result is width 1080 and height 1630.
                    val width = appContext.findViewById<ConstraintLayout>(R.id.scrollView).width - navWidth
                    val height = appContext.findViewById<ConstraintLayout>(R.id.scrollView).measuredHeight  - bottomMargin - navHeight;

                    // The reply is four shorts: left 0, top 0, then width and height. toShort
                    // keeps only the low 16 bits, so values above 32767 wrap.
                    val replyBytes = message.shortToBytes(0) +
                            message.shortToBytes(0) +
                            message.shortToBytes(width.toShort()) +
                            message.shortToBytes(height.toShort())

                    return Reply(replyBytes)
                }
                MessageTypes.HHTM_COMMIT -> {
                    appContext.refreshWindow()
                    appContext.hideProgressBar()
                    return null
                }
                MessageTypes.HHTM_BEEP -> {
                    appContext.playSound()
                    return null
                }
                // Clears child windows and the status; unlike HHTM_QUIT, it does not close the
                // commander.
                MessageTypes.HHTM_CLOSE -> {
                    destroyChildren()
                    resetStatus()
                    return null
                }
                else -> {}
            }
        }catch (ex: Exception){
            Logger.log(ex.message)
            Logger.log(ex.stackTraceToString())
            return null
        }
        return super.onMessage(message, context)
    }

    override fun setFocus() {
        // Walks the children of constraintLayout from last to first, so the last-added child is
        // tried first, skipping the progress bar. The first child that is enabled, visible and
        // fully opaque gets focus: its view id is used as a window handle, and !! throws if no
        // window is registered for it. If no child qualifies, focus is left unchanged.
        for(i in appContext.findViewById<ConstraintLayout>(R.id.constraintLayout).childCount - 1 downTo 0){
            val view = appContext.findViewById<ConstraintLayout>(R.id.constraintLayout).getChildAt(i)
            if (view == null) {
                continue
            }
            if (appContext.findViewById<ConstraintLayout>(R.id.progressBar).id == view.id) {
                continue
            }

            if(view.isEnabled && view.visibility == View.VISIBLE && view.alpha == 1f){
                val theWindow = appContext.getWindowByHandle(view.id)
                theWindow!!.setFocus()
                return
            }
        }
    }

    /**
     * The path depends on the shared remoteAppReady flag, so the order in which a caller sets that
     * flag decides which branch runs.
     */
    private fun showReadyStatus(){
        if(MainActivity.remoteAppReady){
            resetStatus()
        } else {
            showAppReadyStatus()
        }
    }

    private fun showAppReadyStatus() {
        appContext.hideProgressBar()
        // Storing EQApplication.HHTView marks "no custom status" for the check in REFRESHEND.
        hhtStatus = EQApplication.HHTView
        changeStatusText(hhtStatus)
    }

    /**
     * While the remote app is ready, the text is only displayed and hhtStatus is left untouched.
     * Otherwise it is kept in hhtStatus: with accumLines true and hhtStatus "A", text "B" gives
     * "A" followed by a newline and "B"; with false, the text replaces the stored value.
     */
    private fun showStatus(text: String, accumLines: Boolean) {
        if (MainActivity.remoteAppReady) {
            changeStatusText(text)
        } else {
            hhtStatus = if (accumLines && hhtStatus.isNotEmpty()) {
                "$hhtStatus\n$text"
            } else {
                text
            }
            showAppStatus(hhtStatus)
        }
    }

    override fun onCommand(command: Long) {
        // A refresh is requested for this window's handle, the waiting text is shown and the
        // remote app is marked not ready until REFRESHEND. Other commands go to ClientWindow.
        if(command == MessageTypes.HHTC_REFRESH.code.toLong()) {
            appContext.sendRefresh(handle)
            changeStatusText(HHT_STATUS_WAITING_RESPONSE)
            MainActivity.remoteAppReady = false
        } else {
            super.onCommand(command)
        }
    }
}
