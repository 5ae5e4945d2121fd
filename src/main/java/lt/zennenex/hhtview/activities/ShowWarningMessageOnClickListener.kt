/*
 * Dialog button listener whose onClick does nothing for any button.
 */
package lt.zennenex.hhtview.activities

import android.content.DialogInterface

internal object ShowWarningMessageOnClickListener : DialogInterface.OnClickListener{
    override fun onClick(di: DialogInterface?, which: Int) {}
}
