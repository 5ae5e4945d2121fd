/*
 * On Enter key-down, moves focus to the dialog's yes button and consumes the event. Every other
 * key, and Enter key-up, returns false so default handling runs.
 */
package lt.zennenex.hhtview.activities

import android.app.Dialog
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import lt.zennenex.hhtview.R

internal class OpenSettingsWindowOnKeyListener(private val dialog: Dialog) : View.OnKeyListener{
    override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_ENTER)
        {
            if(event!!.action == KeyEvent.ACTION_DOWN) {
                dialog.findViewById<Button>(R.id.button_yes).requestFocus()
                return true
            }
        }
        return false
    }
}
