/*
 * Finds and focuses the first usable input in a view tree, and re-attaches client control views to
 * their parent groups. getOrderedChildren sorts a group's direct children by on-screen top edge,
 * then by view id. focusFirst walks the tree depth-first in that order: an enabled ListView takes
 * focus at once, and otherwise an eligible EditText among the direct children wins before any
 * child subtree is searched. Whether an EditText is eligible depends on the enabled flag of the
 * window stored under its id in the main activity's windows map. refreshViewTree recurses through
 * a ClientWindow's child controls, nested groups first, and adds any control view that is missing
 * from its parent group.
 */
package lt.zennenex.hhtview.Utils

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import lt.zennenex.hhtview.activities.MainActivity
import lt.zennenex.hhtview.core.EQApplication
import lt.zennenex.hhtview.core.interface_.Action
import lt.zennenex.hhtview.views.ClientRelativeLayout
import lt.zennenex.hhtview.views.ClientWindow

class RenderHelper {
    companion object {
        /**
         * Returns the direct children ordered top to bottom by screen Y, with view id breaking
         * ties. For example, children at Y 300 (id 5), Y 120 (id 9) and Y 120 (id 2) come out as
         * ids 2, 9, 5.
         */
        fun getOrderedChildren(view: ViewGroup): List<View> {
            val children = mutableListOf<MainActivity.ViewItem>()

            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)

                val xy = IntArray(2)
                child.getLocationOnScreen(xy)

                if (child is LinearLayout) {
                    // A LinearLayout is represented by its first child
                    val innerChild = child.getChildAt(0)
                    // The inner view is sorted by the LinearLayout's own screen Y, not by its own
                    // position.
                    children.add(MainActivity.ViewItem(innerChild, xy[1]))
                } else {
                    children.add(MainActivity.ViewItem(child, xy[1]))
                }
            }

            val sortedViews = children
                .sortedWith(compareBy({ it.topPosition }, { it.item.id }))

            return sortedViews.map { it.item }
        }

        /**
         * Returns true once some view in this subtree has taken focus and an id has been passed to
         * onFind. False means nothing in the subtree qualified.
         */
        fun focusFirst(view: View?, onFind: Action<Int>): Boolean {
            if (view == null) {
                return false
            }

            if (view is ViewGroup) {
                // A ListView is focused as a whole; its rows are not searched.
                if (view is ListView && view.isEnabled) {
                    view.requestFocus()
                    view.requestFocusFromTouch()
                    onFind(view.id)
                    return true
                } else {
                    // A disabled FrameLayout removes its whole subtree from the search.
                    if (view is FrameLayout && !view.isEnabled) {
                        return false
                    }

                    val sortedViews = getOrderedChildren(view)

                    // Direct EditText children are tried before any recursion, so a shallow input
                    // beats a deeper one even when the deeper one sorts earlier.
                    val editText = sortedViews.find { current ->
                        if (current is EditText) {
                            if (current.isFocusable && current.isFocusableInTouchMode) {
                                // Each focusable EditText reached here must have a window under
                                // its own id in the main activity's map. A null activity or a
                                // missing entry throws.
                                val window = EQApplication.mainActivityInstance?.windows!![current.id.toLong()]!!

                                // MATCH_PARENT and WRAP_CONTENT are negative layout values, so
                                // views sized that way fail these checks. Width must also exceed 1
                                // while height need only exceed 0.
                                return@find window.enabled
                                        && current.visibility == View.VISIBLE
                                        && current.alpha == 1f
                                        && current.layoutParams.height > 0
                                        && current.layoutParams.width > 1
                            }
                        }

                        return@find false
                    }

                    if (editText != null) {
                        editText.requestFocus()
                        editText.requestFocusFromTouch()
                        // For an EditText match, onFind receives the id of the containing group,
                        // not the id of the EditText itself.
                        onFind(view.id)
                        return true
                    }

                    // Children are searched recursively, in the same sorted order, only when no
                    // direct EditText qualifies.
                    for (child in sortedViews) {
                        if (focusFirst(child, onFind)) {
                            return true
                        }
                    }

                    return false
                }
            } else {
                // More inputs here if required
                if (!view.isFocusable || !view.isEnabled || view.visibility != View.VISIBLE) {
                    return false
                }
            }

            // Reached only for a non-group view that is focusable, enabled and visible.
            view.requestFocus()
            view.requestFocusFromTouch()
            onFind(view.id)

            return true
        }

        /**
         * Ensures every child control view of the window hangs in the window's view group,
         * repairing nested groups before the outer one.
         */
        fun refreshViewTree(window: ClientWindow) {
            val view = window.getInitializedView()

            if (view !is ViewGroup) {
                return
            }

            if (window is ClientRelativeLayout) {
                // FIXME: Make sure this really works fine
                if (window.view.layoutParams.height < window.height) {
                    window.view.layoutParams.height = window.height
                }
            }

            window.childControls?.let { children ->
                val groupsWithoutList = children
                    .filter { it.view is ViewGroup && it.view !is ListView }

                // Nested non-list groups are repaired first; ListView children are not descended
                // into.
                groupsWithoutList.forEach { refreshViewTree(it) }

                children.forEach {
                    // indexOfChild returns -1 when the view is absent, so controls that are
                    // already attached are not added a second time.
                    if (view.indexOfChild(it.controlView) == -1) {
                        view.addView(it.controlView)
                    }
                }
            }
        }
    }
}
