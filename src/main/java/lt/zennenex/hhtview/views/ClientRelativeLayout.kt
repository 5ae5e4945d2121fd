/*
 * A frame window backed by a white RelativeLayout that answers rectangle queries and placement
 * requests, stores hotkeys and passes focus and enable state to its children. onMessage handles
 * three message types itself and hands every other type to the ClientWindow base; an exception
 * thrown while handling them is logged and gives a null reply. The height field grows as children
 * report their sizes through onChangeChildSize, and rectangle replies return it as the content
 * height. Hotkeys added by HHTM_ADDHOTKEY are matched in processAccelerators, which runs onCommand
 * with the stored command. Frames whose parent handle is 0 are added to the application's view
 * buffer and start hidden.
 */
package lt.zennenex.hhtview.views

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import kotlin.experimental.and

import lt.zennenex.hhtview.FALT
import lt.zennenex.hhtview.FCONTROL
import lt.zennenex.hhtview.FSHIFT
import lt.zennenex.hhtview.Utils.Accelerator
import lt.zennenex.hhtview.Utils.Logger
import lt.zennenex.hhtview.Utils.RenderHelper
import lt.zennenex.hhtview.Utils.Utils
import lt.zennenex.hhtview.Utils.VisibilityUtils
import lt.zennenex.hhtview.communicationObjects.Message
import lt.zennenex.hhtview.communicationObjects.Reply
import lt.zennenex.hhtview.core.EQApplication
import lt.zennenex.hhtview.enums.ControlTypes
import lt.zennenex.hhtview.enums.MessageTypes

class ClientRelativeLayout(
    handle: Long,
    parent: ClientWindow,
    context: Context
) : ClientWindow(
    context,
    ControlTypes.HHTC_FRAME,
    handle,
    parent,
    RelativeLayout(context)
) {
    var layout: RelativeLayout
    var accelerators: ArrayList<Accelerator> = ArrayList()

    /**
     * Largest child bottom edge (y plus layout height) reported to onChangeChildSize; it never
     * shrinks, so children ending at 40 and then 120 leave it at 120.
     */
    var height = 0

    /**
     * A null message throws before the try block, so that exception reaches the caller.
     */
    override fun onMessage(message: Message?, context: Context): Reply? {
        if (message == null) throw NullPointerException()
        try {
            when (message.message) {
                MessageTypes.HHTM_GETRECTANGLE -> message.run {
                    // The reply is four shorts, a rectangle from the origin: zero, zero, then the
                    // layout's width and its content height, each cut to 16 bits.
                    shortToBytes(0) + shortToBytes(0) + shortToBytes(layout.width.toShort()) + shortToBytes(height.toShort())
                }.let { return Reply(it) }

                MessageTypes.HHTM_SETRECTANGLE -> {
                    // With null data this branch ends without returning, so the message goes on to
                    // super.onMessage. The data is four two-byte values in the order x, y, width,
                    // height; fewer than eight bytes throws an index error, which is logged and
                    // gives null.
                    message.data?.let {
                        val x = message.bytesToInteger(it[0], it[1])
                        val y = message.bytesToInteger(it[2], it[3])
                        val width = message.bytesToInteger(it[4], it[5])
                        val height = message.bytesToInteger(it[6], it[7])

                        // The params must exist before width and height can be written into them.
                        initializeLayoutParams()
                        view.layoutParams.width = width
                        view.layoutParams.height = height

                        view.y = y.toFloat()
                        view.x = x.toFloat()
                        view.requestLayout()

                        // A parent of this class raises its own content height from the child's
                        // new bottom edge.
                        parent.onChangeChildSize(view)
                        return null
                    }
                }

                // An accelerator with key 0 is dropped; duplicates are not checked, and the first
                // matching entry in the list wins.
                MessageTypes.HHTM_ADDHOTKEY -> {
                    val data = message.dataInt()
                    val accel = Utils.buildAccelerator(data[0], data[1])
                    if(accel.key != 0) {
                        accelerators.add(accel)
                    }
                    return null
                }
                else -> {}
            }
        } catch (e: Exception) {
            Logger.log(e.message)
            Logger.log(e.stackTraceToString())
            return null
        }
        return super.onMessage(message, context)
    }

    private fun initializeLayoutParams() {
        // Params already set are kept; new ones default to full width and wrapped height.
        if (view.layoutParams != null) return
        view.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Focus goes back to the last focused window if it is another window whose view is focusable
     * and enabled. Otherwise the first child in getOrderedChildren order that is focusable,
     * enabled, visible, taller than 0 and wider than 1 gets focus, and the frame focuses itself
     * only if no child qualifies. In every case the layout is raised.
     */
    override fun setFocus() {
        if (lastFocusedWindow == null || lastFocusedWindow == this || !lastFocusedWindow!!.view.isFocusable || !lastFocusedWindow!!.view.isEnabled) {
            if(!RenderHelper.getOrderedChildren(layout).any {
                    if (it.isFocusable && it.isEnabled && VisibilityUtils.isVisible(it) && it.layoutParams.height > 0 && it.layoutParams.width > 1) {
                        appContext.getWindowByHandle(it.id)?.setFocus()
                        true
                    } else false
                })
                    super.setFocus()
        } else {
            lastFocusedWindow!!.setFocus()
        }
        layout.bringToFront()
    }

    override fun onKeyEntered(keyCode: Int, event: KeyEvent): Boolean {
        // Enter is treated as command 1 and consumed.
        if(keyCode == KeyEvent.KEYCODE_ENTER) {
            onCommand(1)
            return true
        }
        return super.onKeyEntered(keyCode, event)
    }

    init {
        layout = view as RelativeLayout
        layout.setBackgroundColor(Color.WHITE)
        // Only top-level frames go into the view buffer.
        if(parent.handle == 0L) appContext.viewBuffer.add(layout)
        VisibilityUtils.hide(layout)
        layout.isFocusable = true
        layout.isFocusableInTouchMode = false
        layout.fitsSystemWindows = true
        layout.setOnClickListener { v ->
            instance?.fixFocus(v)
        }
    }

    /**
     * An entry fires only when its key matches, its control and shift flags are clear, and its alt
     * flag is set exactly when the pressed key is an alt key. For example, key A with FALT set
     * never fires, because A is not an alt key.
     */
    override fun processAccelerators(keyCode: Int): Boolean {
        accelerators.forEach {
            if(keyCode == it.key) {
                val alt = (it.fVirt and FALT.toByte()) != 0.toByte()
                val ctrl = (it.fVirt and FCONTROL.toByte()) != 0.toByte()
                val shift = (it.fVirt and FSHIFT.toByte()) != 0.toByte()

                if(alt == (keyCode == KeyEvent.KEYCODE_ALT_RIGHT || keyCode == KeyEvent.KEYCODE_ALT_LEFT) &&
                    !ctrl && !shift
                ) {
                    onCommand(it.cmd.toLong())
                    return true
                }
            }
        }
        return false
    }

    override fun disable() {
        if(view.isEnabled) {
            view.isEnabled = false
            val count = layout.childCount
            for(i in 0 until count) {
                var child = layout.getChildAt(i)
                // A child wrapped in a LinearLayout is replaced by its first child, the control's
                // own view.
                if(child is LinearLayout) child = child.getChildAt(0)
                child.isEnabled = false
            }
            lostFocus()
        }
    }

    override fun enable() {
        if(!view.isEnabled) {
            view.isEnabled = true
            val count = layout.childCount
            for(i in 0 until count) {
                var child = layout.getChildAt(i)
                if(child is LinearLayout) child = child.getChildAt(0)
                val window = appContext.getWindowByHandle(child.id)
                // Only children whose window is still marked enabled are turned back on, so
                // controls disabled on their own stay disabled; a child with no window registered
                // for its id throws here.
                if(window!!.enabled) {
                    child.isEnabled = true
                    window.refresh()
                }
            }
            lostFocus()
        }
    }

    override fun show(show: Boolean) {
        if(show) appContext.changeStatusLabel(EQApplication.HHTView)
        super.show(show)
    }

    override fun onChangeChildSize(child: View) {
        super.onChangeChildSize(child)
        // Bottom edge of the child, e.g. y 30 and height 50 give 80.
        val y = child.y.toInt() + child.layoutParams.height
        if(y > height) height = y
    }

    override fun fixFocus(v: View) {
        val focused = (v.context as Activity).currentFocus
        // Focus is restored only when the activity has no focused view.
        if(focused == null) {
            lastFocusedWindow?.view?.requestFocus()
            lastFocusedWindow?.view?.requestFocusFromTouch()
        }
    }

    override fun onGetMessage() {
        parent.activeChild(handle)
    }
}
