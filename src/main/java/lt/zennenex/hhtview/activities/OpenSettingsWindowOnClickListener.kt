package lt.zennenex.hhtview.activities

import android.app.Dialog
import android.view.View

internal class OpenSettingsWindowOnClickListener(dialog: Dialog) : View.OnClickListener{
    private val dialog: Dialog = dialog
    override fun onClick(v: View?) {
        // Cancel rather than dismiss, so any cancel listener on the dialog runs.
        dialog.cancel()
    }
}
