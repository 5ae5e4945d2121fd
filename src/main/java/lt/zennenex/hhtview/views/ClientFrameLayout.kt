/*
 * Provides a canvas control backed by a FrameLayout that groups child controls. It never takes
 * focus itself, answers a rectangle query with its position, and turns arrow and Tab keys into
 * moves between controls. Messages it does not handle, and keys other than those listed, go to
 * ClientWindow.
 */
package lt.zennenex.hhtview.views

import android.content.Context
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import lt.zennenex.hhtview.Utils.Logger
import lt.zennenex.hhtview.communicationObjects.Message
import lt.zennenex.hhtview.communicationObjects.Reply
import lt.zennenex.hhtview.enums.ControlTypes
import lt.zennenex.hhtview.enums.MessageTypes

class ClientFrameLayout(
    handle: Long, parent: ClientWindow,
    context: Context
) : ClientWindow(
    context, ControlTypes.HHTC_CANVAS, handle, parent, FrameLayout(
        context
    )
) {
    var layout: FrameLayout

    init {
        layout = view as FrameLayout
        initializeLayoutParams()
        addViewToParent()
        // Because neither focus flag is set, the layout itself never holds focus.
        layout.isFocusable = false
        layout.isFocusableInTouchMode = false
    }

    /**
     * Keeps any layout params already set; otherwise the layout fills the parent's width and wraps
     * its height.
     */
    private fun initializeLayoutParams() {
        if (view.layoutParams != null) {
            return
        }
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        this.view.layoutParams = layoutParams
    }

    /**
     * A null message throws before the try; any other exception is logged and gives a null reply.
     */
    override fun onMessage(message: Message?, context: Context): Reply? {
        if(message==null){
            throw java.lang.NullPointerException()
        }
        try {
            val default = message.message
            if (default != null) {
                when (default) {
                    // Focus requests are accepted and ignored.
                    MessageTypes.HHTM_SETFOCUS -> {
                        return null
                    }
                    MessageTypes.HHTM_GETRECTANGLE -> {
                        // The reply shorts are 0 and 0, then the layout's x and y truncated to
                        // whole pixels, not its width and height.
                        val topLeftX: Short = layout.x.toInt().toShort()
                        val topLeftY: Short = layout.y.toInt().toShort()
                        val replyBytes = message.shortToBytes(0) +
                                message.shortToBytes(0) +
                                message.shortToBytes(topLeftX) +
                                message.shortToBytes(topLeftY)
                        // The right and bottom text is only printed to standard output and is
                        // never sent.
                        val replyText = ((layout.right.toShort()).toString() + " * " + layout.bottom.toString())
                        print(replyText)

                        return Reply(replyBytes)
                    }
                    else -> {}
                }
            }
        }catch (ex: Exception){
            Logger.log(ex.message)
            Logger.log(ex.stackTraceToString())
            return null
        }
        return super.onMessage(message, context)
    }

    override fun onKeyEntered(keyCode: Int, event: KeyEvent): Boolean {
        // Volume keys and the up and down arrows are consumed and do nothing; left and right move
        // focus to the previous or next control, and Tab moves to the next one in tab order.
        when(keyCode){
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_UP->{
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_UP->{
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT->{
                focusNextView(false)
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT->{
                focusNextView(true)
                return true
            }
            KeyEvent.KEYCODE_TAB->{
                focusNextTabView(true)
                return true
            }
            else->{
                return super.onKeyEntered(keyCode, event)
            }
        }
    }
}
