package lt.zennenex.hhtview.Utils

import android.view.View
import lt.zennenex.hhtview.core.interface_.Action
import lt.zennenex.hhtview.views.ClientRelativeLayout
import lt.zennenex.hhtview.views.ClientWindow

/**
 * Visibility is driven by both alpha and visibility, so a view only counts as shown when it is
 * VISIBLE and not fully transparent.
 */
object VisibilityUtils {
    fun hide(view: View) {
        view.alpha = 0f
        view.visibility = View.GONE
    }

    fun show(view: View) {
        view.alpha = 1f
        view.visibility = View.VISIBLE
    }

    fun toggle(view: View) {
        // Any state other than VISIBLE, including INVISIBLE, toggles to shown.
        if (view.visibility == View.VISIBLE) hide(view)
        else show(view)
    }

    fun isVisible(view: View): Boolean {
        return view.visibility == View.VISIBLE && view.alpha > 0
    }

    fun fixWhiteScreen(focusedItem: ClientWindow?, root: ClientWindow?) {
        if (focusedItem == null || root == null) return
        // Nothing to do when the focused window already sits under the root's active child.
        if (isSameRoot(focusedItem, root.activeChild)) return

        // The tallest height among the children of root, the active child's own included.
        var maxScreenSize: Int = getMaxScreenSize(root)

        // Only an active child at least as tall as every other child of root is handled.
        var activeChild = root.childControls?.firstOrNull {
            it.handle == root.activeChild && (it as ClientRelativeLayout).height >= maxScreenSize
        }

        if (activeChild != null) {
            //Called inside RenderHelper.focusFirst() with the handle of the focused view; remembers the
            //matching child of activeChild as its last focused window.
            //Focuses the last focused window inside activeChild if it exists, otherwise the very first
            //window inside activeChild.
            val setActiveFunction = Action { nextActive: Int ->
                activeChild.childControls?.firstOrNull { it.handle == nextActive.toLong() }
                    ?.let {
                        activeChild.lastFocusedWindow = it
                    }
            }
            // A remembered window is reused; a disabled one passes focus on to the next view
            // instead.
            if (activeChild.lastFocusedWindow != null) {
                activeChild.lastFocusedWindow?.let {
                    if (it.enabled) {
                        it.view.requestFocus()
                        // Both calls are made so focus is taken in touch mode as well as in key
                        // navigation.
                        it.view.requestFocusFromTouch()
                    } else
                        it.focusNextView(true)
                }
            } else {
                RenderHelper.focusFirst(activeChild.view, setActiveFunction)
            }
        }
    }

    /**
     * Gets the highest screen size from controls of given root control.
     * Returns maximum size of [ClientRelativeLayout.childControls] by comparing its heights. If childControls of
     * root is null or is empty, 0 is used instead as none item is found.
     * @param root Head control where item search is done.
     * @return Maximum height of item screen size in given root control.
     */
    private fun getMaxScreenSize(root: ClientWindow?): Int {
        // The casts assume every child control is a ClientRelativeLayout; any other type throws
        // ClassCastException.
        return root?.childControls?.takeIf { set -> set.isNotEmpty() }
            ?.map { (it as ClientRelativeLayout).height }?.maxOrNull() ?: 0
    }

    /**
     * Walks up through initializedParent until a ClientRelativeLayout with the given handle is
     * found or the chain ends in null.
     */
    private fun isSameRoot(window: ClientWindow?, activeHandle: Long): Boolean {
        if (window === null)
            return false
        if (window is ClientRelativeLayout && window.handle == activeHandle)
            return true
        return isSameRoot(window.getInitializedParent(), activeHandle)
    }
}
