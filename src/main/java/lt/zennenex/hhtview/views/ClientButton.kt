/*
 * Shows a server-controlled button as a ClientWindow backed by an Android Button. The constructor
 * styles the button, adds it to the parent and starts it at 1 by 1 pixel. It reaches its real size
 * only after a rectangle message has set the stored width and height and the button has text.
 * onMessage answers text queries and rectangle changes itself and hands every other message to the
 * base class. A click or Enter sends a command with the window id, but a click on the F2 button is
 * sent as an F2 key instead. Focus, refresh and enable state each redraw the background, with a
 * pink border only while focused.
 */
package lt.zennenex.hhtview.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import lt.zennenex.hhtview.HHT_F2_BUTTON_ID
import lt.zennenex.hhtview.Utils.Font
import lt.zennenex.hhtview.activities.MainActivity
import lt.zennenex.hhtview.communicationObjects.Message
import lt.zennenex.hhtview.communicationObjects.Reply
import lt.zennenex.hhtview.enums.ControlTypes
import lt.zennenex.hhtview.enums.MessageTypes
import lt.zennenex.hhtview.enums.VirtualKeys
import lt.zennenex.hhtview.models.views.FontMetric
import lt.zennenex.hhtview.models.views.Size

/**
 * The Button created here becomes the base class view; `button` is that same object cast back.
 */
class ClientButton(handle: Long, parent: ClientWindow, context: Context) : ClientWindow(context, ControlTypes.HHTC_BUTTON, handle, parent, Button(context)) {
    var button : Button
    /**
     * Size from the last rectangle message, applied only by resetDimensions.
     */
    private var btnWidth: Int = 0
    private var btnHeight: Int = 0

    init {

        this.button = this.view as Button
        this.button.typeface = clientFont.fontName
        this.button.setTextColor(Color.BLACK)
        this.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, clientFont.fontSize)
        this.button.isFocusableInTouchMode = false
        this.button.isFocusable = true
        this.button.isClickable = true
        // Adding the view first means any layout params the parent assigns are kept, because
        // initializeLayoutParams only fills them when none exist.
        this.addViewToParent()

        this.button.setPadding(2,2,2,2)
        this.initializeLayoutParams()
        // The 1 by 1 size stays until a rectangle and non-empty text have both arrived.
        this.button.layoutParams.height = 1
        this.button.layoutParams.width = 1
        this.button.setTextColor(Color.WHITE)
        this.view.setBackgroundColor(MainActivity.colorMainBlue)

        this.button.setOnClickListener { it ->
            pushLastChanges(it)

            // The F2 button acts as the F2 key instead of sending its own command.
            if (this.id == HHT_F2_BUTTON_ID)
                this.onKeyEntered(VirtualKeys.VK_F2.code, KeyEvent(0, 0))
            else
                this.onCommand(this.id)
        }
    }

    private fun initializeLayoutParams() {
        if (this@ClientButton.view.layoutParams != null) return
        this@ClientButton.view.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    }
    override fun onMessage(message: Message?, context: Context): Reply? {
        // A null message gets no reply and never reaches the base class.
        if(message == null)return null

        when (message.message) {
            MessageTypes.HHTM_GETTEXT -> {
                val data =
                    if (Message.HHTMessageVersion > 256)
                        this.button.text.toString().toByteArray()
                    else
                        this.button.text.toString().toByteArray(charset = Charsets.US_ASCII)
                return Reply(data)
            }
            MessageTypes.HHTM_SETRECTANGLE -> {
                if (message.data != null) {
                    val data = message.data!!

                    // Each coordinate comes from two bytes, so the data needs at least 8 bytes.
                    val left = message.bytesToInteger(data[0], data[1])
                    val top = message.bytesToInteger(data[2], data[3])
                    val right = message.bytesToInteger(data[4], data[5])
                    val bottom = message.bytesToInteger(data[6], data[7])

                    this.view.x = left.toFloat()
                    this.view.y = top.toFloat()
                    // Width gets 5 extra pixels: left 10 and right 110 give 105, while top 20 and
                    // bottom 50 give a height of 30.
                    this.btnWidth = right - left + 5
                    this.btnHeight = bottom - top

                    // Without text the size is only stored; setText applies it later.
                    if (this.button.text.isNotEmpty())
                        resetDimensions()
                }
                // Rectangle messages are fully handled here and not passed to the base class.
                return null
            }
            else -> {}
        }
        return super.onMessage(message, context)
    }

    override fun setText(text: String?) {
        this.button.text = text
        // text must be non-null, because the assertion throws otherwise.
        if(text!!.isNotEmpty())
            resetDimensions()
    }

    override fun setFontColor(color: Int) {
        this.button.setTextColor(color)
    }


    override fun enable() {
        this.button.isClickable = true
        this.view.setBackgroundColor(MainActivity.colorMainBlue)
        super.enable()
    }

    /**
     * The F2 button only loses focusability, keeping its click and colour.
     */
    override fun disable() {
        // The F2 button only stops taking focus and stays clickable, so its F2 action
        // survives disabling.
        if (this.id == HHT_F2_BUTTON_ID) {
            this.button.isFocusable = false
            this.button.isFocusableInTouchMode = false
        } else {
            super.disable()
            this.button.isClickable = false
            this.view.setBackgroundColor(MainActivity.colorLightBlue)
        }
    }

    override fun minimumSize(): Size {
        // Example: text measuring 60 by 20 gives 80 by 30, adding the height as horizontal padding
        // and making the button 1.5 times the text height.
        val size = calculateStringSize(this.button.text.toString(), this.button.typeface.isBold)
        size.width = size.width + size.height
        size.height = size.height * 3 / 2

        return size
    }

    override fun onKeyEntered(keyCode: Int, event: KeyEvent): Boolean {
        // Up and left move focus backward, down and right move it forward, Enter sends the
        // button's command like a click, and Tab moves along tab order. Any other key goes to the
        // base class.
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                this.focusNextView(false)
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                this.focusNextView(true)
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                this.focusNextView(false)
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                this.focusNextView(true)
                return true
            }
            KeyEvent.KEYCODE_ENTER -> {
                this.onCommand(this.id)
                return true
            }
            KeyEvent.KEYCODE_TAB -> {
                this.focusNextTabView(true)
                return true
            }
        }

        return super.onKeyEntered(keyCode, event)
    }

    override fun gotFocus() {
        // Only an enabled button gets the 3-pixel pink border and is brought to the front so
        // neighbours do not cover it.
        if (this.button.isEnabled) {
            val shape = GradientDrawable()
            shape.setColor(MainActivity.colorMainBlue)
            shape.setStroke(3, MainActivity.colorPink)
            this.button.background = shape
            this.button.bringToFront()
        }
        super.gotFocus()
    }

    override fun lostFocus() {
        // Removes the border and picks the fill from the enabled state.
        val shape = GradientDrawable()
        if (this.button.isEnabled)
            shape.setColor(MainActivity.colorMainBlue)
        else
            shape.setColor(MainActivity.colorLightBlue)

        shape.setStroke(0, 0)
        this.button.background = shape
        super.lostFocus()
    }

    override fun setFont(newFont: Font) {
        // Applies the font style too, unlike the constructor, which sets only the typeface.
        this.button.setTypeface(newFont.fontName, newFont.fontStyle)
        this.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, newFont.fontSize)
    }

    /**
     * Writes the stored size, lets the parent react to the child's new size, then requests a
     * layout pass.
     */
    private fun resetDimensions() {
        this.view.layoutParams.width = btnWidth
        this.view.layoutParams.height = btnHeight
        this.parent.onChangeChildSize(this.view)
        view.requestLayout()
    }

    /**
     * After the base refresh the background is reset to the unfocused look.
     */
    override fun refresh() {
        super.refresh()
        val shape = GradientDrawable()
        if (this.button.isEnabled)
            shape.setColor(MainActivity.colorMainBlue)
        else
            shape.setColor(MainActivity.colorLightBlue)

        shape.setStroke(0, 0)
        this.button.background = shape
    }

    override fun getFontMetrics(): FontMetric {
        val metric = super.getFontMetrics()

        // Adds 4 pixels to each dimension of the per-frame extent.
        metric.extentPerFrame.increaseHeight(4)
        metric.extentPerFrame.increaseWidth(4)

        return metric
    }

    private fun pushLastChanges(view: View) {

        // The focused view's id is used as the key into the windows map. Its lostFocus runs only
        // when focus sat on another view.
        val lastView = (this.appContext.currentFocus)?.id
        if (lastView != null && lastView != view.id) {
            val lastChangedView = this.appContext.windows[lastView.toLong()] as ClientWindow
            lastChangedView.lostFocus()
        }
    }
}
