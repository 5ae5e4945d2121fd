package lt.zennenex.hhtview.activities

import android.app.AlertDialog
import android.content.DialogInterface

/**
 * Event handler for ask reconnect dialog window display.
 *
 * Set focus to yes button.
 */
internal object AskReconnectOnShowListener : DialogInterface.OnShowListener{
    override fun onShow(di: DialogInterface?) {
        (di as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).run{
            isFocusable = true
            // Focusable in touch mode lets the positive button take focus even after touch input.
            isFocusableInTouchMode = true
            requestFocus()
        }
    }
}
