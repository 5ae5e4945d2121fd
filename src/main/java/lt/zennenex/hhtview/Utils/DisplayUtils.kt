/*
 * Applies system-bar hiding flags to a window and keeps the chosen setting as a Runnable in a
 * shared companion field, so the no-argument stabilizeDisplayBars can reapply it later. Until the
 * four-argument call has run, the stored action does nothing. Because the field is shared, the
 * last window configured is the one every later reapply acts on.
 */
package lt.zennenex.hhtview.Utils

import android.view.View
import android.view.Window

internal class DisplayUtils {

    companion object {

        private var stabilizeAction = Runnable { }

        fun stabilizeDisplayBars() {
            stabilizeAction.run()
        }

        /**
         * When both bars are shown, no branch matches, so the stored action and the window are
         * left unchanged and the callback is not run. The callback is also skipped when only the
         * navigation bar is hidden.
         */
        fun stabilizeDisplayBars(window: Window, showStatusBar: Boolean, showNavigationBar: Boolean, afterChangeStatusBar: Runnable?) {
            if (!showStatusBar && !showNavigationBar) {
                //Hides status and navigation bar
                stabilizeAction = Runnable {
                    val decorView = window.decorView
                    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                }
                stabilizeAction.run()
                afterChangeStatusBar?.run()
            } else if (!showStatusBar) {
                //Hides status bar
                stabilizeAction = Runnable {
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                }
                stabilizeAction.run()
                afterChangeStatusBar?.run()
            } else if (!showNavigationBar) {
                //Hides navigation bar
                stabilizeAction = Runnable {
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                }
                stabilizeAction.run()
            }

        }
    }
}
