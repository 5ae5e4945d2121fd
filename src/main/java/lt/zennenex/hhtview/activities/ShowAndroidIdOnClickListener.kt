/*
 * Shared click listener whose onClick performs no action.
 */
package lt.zennenex.hhtview.activities

import android.view.View

internal object ShowAndroidIdOnClickListener : View.OnClickListener{
    override fun onClick(v: View?) {
    }
}
