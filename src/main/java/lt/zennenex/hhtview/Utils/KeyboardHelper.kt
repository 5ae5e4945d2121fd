/*
 * Sends a key-up for keyCode to the ClientWindow keyed by the last focused id, or by 0 when none
 * is recorded.
 */
package lt.zennenex.hhtview.Utils

import android.view.KeyEvent
import lt.zennenex.hhtview.views.ClientWindow

class KeyboardHelper {

    companion object {

        fun pressButton(views: Map<Long, ClientWindow>, keyCode: Int) {
            val focusId = FocusHelper.lastFocusID ?: 0L
            val event = KeyEvent(KeyEvent.ACTION_UP, keyCode)
            if (views.containsKey(focusId)) views[focusId]!!.onKeyEntered(event.keyCode, event)
        }
    }
}
