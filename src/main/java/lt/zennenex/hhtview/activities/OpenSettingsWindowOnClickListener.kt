/*
 * Click listener that cancels its dialog on every click.
 */
package lt.zennenex.hhtview.activities

import android.app.Dialog
import android.view.View

internal class OpenSettingsWindowOnClickListener(private val dialog: Dialog) : View.OnClickListener{
    override fun onClick(v: View?) {
        dialog.cancel()
    }
}
