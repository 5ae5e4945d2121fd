/*
 * Records the id of the last focused view and compares it with the main activity's current focus;
 * KeyboardHelper also reads lastFocusID.
 */
package lt.zennenex.hhtview.Utils

import lt.zennenex.hhtview.core.EQApplication

class FocusHelper {

    companion object {

        var lastFocusID: Long? = null


        /**
         * Method, which sets last focused view id
         *
         */
        fun setLastFocusId(viewId: Int) {
            lastFocusID = viewId.toLong()
        }

        /**
         * Returns true when no id was recorded, and false without an activity or focused view.
         */
        fun isCurrentFocus(): Boolean {
            if (FocusHelper.lastFocusID == null) {
                return true
            }

            var focusId: Int? = EQApplication.mainActivityInstance?.getCurrentFocus()?.getId()

            if (focusId == null) {
                return false
            }

            return FocusHelper.lastFocusID == focusId.toLong()
        }
    }
}
