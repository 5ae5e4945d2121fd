/*
 * A label window backed by a TextView that is created non-focusable, disabled and 0 by 0, and is
 * added to its parent right away. It answers HHTM_GETTEXT with its text encoded as ASCII for
 * message version 0x100 or lower and as UTF-8 above that; other messages go to the ClientWindow
 * base. Style bits set left, centre or right alignment and single-line mode, and preferredSize
 * uses that alignment to pick between measuring the text and minimumSize.
 */
package lt.zennenex.hhtview.views

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

import lt.zennenex.hhtview.COLOR_GREY_HHT
import lt.zennenex.hhtview.Utils.Font
import lt.zennenex.hhtview.communicationObjects.Message
import lt.zennenex.hhtview.communicationObjects.Reply
import lt.zennenex.hhtview.enums.ControlTypes
import lt.zennenex.hhtview.enums.MessageTypes
import lt.zennenex.hhtview.enums.Styles
import lt.zennenex.hhtview.models.views.FontMetric
import lt.zennenex.hhtview.models.views.Size

class ClientTextView(
    handle: Long,
    parent: ClientWindow,
    context: Context
) : ClientWindow(
    context,
    ControlTypes.HHTC_LABEL,
    handle,
    parent,
    TextView(context)
) {
    private var textView: TextView

    override fun onMessage(message: Message?, context: Context): Reply? {
        // A null message throws here.
        when (message!!.message) {
            MessageTypes.HHTM_GETTEXT -> message.run {
                if (Message.HHTMessageVersion <= 0x100) {
                    this@ClientTextView.textView.text.toString().toByteArray(Charsets.US_ASCII)
                } else {
                    this@ClientTextView.textView.text.toString().toByteArray(Charsets.UTF_8)
                }
            }.let { return Reply(it) }
            else -> {}
        }
        return super.onMessage(message, context)
    }

    init {
        textView = view as TextView
        textView.typeface = clientFont.fontName
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, clientFont.fontSize)
        textView.setTextColor(Color.BLACK)
        textView.setBackgroundColor(Color.TRANSPARENT)
        textView.setPadding(0, 0, 0, 0)
        // The label starts with zero width and height.
        textView.layoutParams = ViewGroup.LayoutParams(0, 0)
        addViewToParent()
        textView.isFocusable = false
        textView.isFocusableInTouchMode = false
        textView.isEnabled = false
        textView.isClickable = false
        textView.setOnClickListener { v ->
            instance?.fixFocus(v)
        }
    }

    override fun setText(text: String?) {
        // The string template turns a null text into the word "null".
        this.textView.text = "$text"
    }

    override fun setFontColor(color: Int) {
        this.textView.setTextColor(color)
    }

    override fun setBackgroundColor(color: Int) {
        // light gray (0xFFC0C0C0) is ignored
        if (color != COLOR_GREY_HHT) {
            super.setBackgroundColor(color)
        }
    }

    override fun setStyle(param: Long) {
        textView.gravity = Gravity.LEFT
        // Right is checked after centre, so right wins when both bits are set.
        if ((Styles.HHTS_LABEL_CENTER.code and param) != 0L) {
            textView.gravity = Gravity.CENTER
        }
        if ((Styles.HHTS_LABEL_RIGHT.code and param) != 0L) {
            textView.gravity = Gravity.RIGHT
        }
        // TextView adds a vertical gravity, so only the horizontal part is compared.
        if ((textView.gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT && (Styles.HHTS_LABEL_WRAPPING.code and param) == 0L) {
            textView.gravity = Gravity.LEFT
            textView.isSingleLine = true
        }
        super.setStyle(param)
    }

    /**
     * A zero height limit returns minimumSize. Centred or right-aligned labels, and left ones
     * whose height is WRAP_CONTENT, return their unconstrained measured size; other left labels
     * use minimumSize.
     */
    override fun preferredSize(limits: Size): Size {
        if (limits.height == 0) {
            return minimumSize()
        }
        if ((textView.gravity and Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.LEFT) {
            textView.measure(0, 0)
            return Size(textView.measuredWidth, textView.measuredHeight)
        }
        if (textView.layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            textView.measure(0, 0)
            return Size(textView.measuredWidth, textView.measuredHeight)
        }
        return minimumSize()
    }

    override fun setFont(newFont: Font) {
        textView.setTypeface(newFont.fontName, newFont.fontStyle)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newFont.fontSize)
    }

    override fun disable() {
        // Only the enabled flag and the view's enabled state are cleared.
        enabled = false
        view.isEnabled = false
    }

    /**
     * label has extra +2 width and height
     */
    override fun getFontMetrics(): FontMetric {
        return super.getFontMetrics().also {
            it.extentPerFrame.increaseHeight(2)
            it.extentPerFrame.increaseWidth(2)
        }
    }
}
