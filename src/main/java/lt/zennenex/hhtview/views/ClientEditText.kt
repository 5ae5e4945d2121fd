/*
 * Implements a text input control for the remote side: an EditText inside a LinearLayout wrapper,
 * configured by style bits, scan settings and rectangle messages. Typing and scanning edit the
 * same field. A text watcher marks edits, and notifyTextChanged later sends the text together with
 * the kind of its source, either a scanned label kind or NONE. Focus changes resume or suspend the
 * scanner, redraw the border and decide on the soft keyboard. Key handling debounces repeated
 * printing keys, reports pending text before moving focus, and turns Enter into command 1 or a
 * move to the next field.
 */
package lt.zennenex.hhtview.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.support.v7.widget.AppCompatEditText
import android.text.TextWatcher
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout

import java.util.Locale

import kotlin.text.Charsets

import lt.zennenex.hhtview.SCANNER_RESUME
import lt.zennenex.hhtview.SCANNER_SUSPEND
import lt.zennenex.hhtview.Utils.DisplayUtils
import lt.zennenex.hhtview.Utils.Font
import lt.zennenex.hhtview.Utils.SettingsManager
import lt.zennenex.hhtview.activities.MainActivity
import lt.zennenex.hhtview.communicationObjects.Message
import lt.zennenex.hhtview.communicationObjects.Reply
import lt.zennenex.hhtview.core.EQApplication
import lt.zennenex.hhtview.enums.ControlTypes
import lt.zennenex.hhtview.enums.LabelKind
import lt.zennenex.hhtview.enums.MessageTypes
import lt.zennenex.hhtview.enums.Styles
import lt.zennenex.hhtview.models.views.FontMetric
import lt.zennenex.hhtview.scanner.LabelType

/**
 * Builds the root view passed to ClientWindow: a LinearLayout holding one AppCompatEditText, which
 * getEssentialView later takes out as child 0.
 */
internal fun createEditTextWrapper(context: Context): ViewGroup {
    val wrapper = LinearLayout(context)
    wrapper.layoutParams = RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
    val editText = AppCompatEditText(context)
    wrapper.addView(editText)

    return wrapper
}

class ClientEditText(handle: Long, parent: ClientWindow, context: Context) :
    ClientWindow(context, ControlTypes.HHTC_TEXTFIELD, handle, parent, createEditTextWrapper(context)) {
    private lateinit var editText: EditText
    private var numericMask = false
    private var alphaMask = false
    private var autoAdvance = false
    private var isUpperCase = false
    /**
     * Kind of the source of the current text that is sent with text changes: a scanned label kind,
     * or NONE after SETTEXT or typed keys.
     */
    private var labelKind: Short = LabelKind.NONE.code
    /**
     * Set by the text watcher on any insertion or deletion and cleared when notifyTextChanged
     * sends the text, so each edit is reported once.
     */
    private var modified = false
    /**
     * Scan kinds this field accepts. When the list is empty, every scan is rejected and the soft
     * keyboard may show automatically.
     */
    private var labelTypes: ArrayList<LabelType> = arrayListOf()
    private var autoEnterOnScan = true
    /**
     * Debounce state for CanEnterKey: the minimum gap in ms between repeats of the same printing
     * key, the time of the last press, and the last key code (-1 before any key).
     */
    private var intervalBetweenPress: Long = 80
    private var lastPress: Long = 0
    private var lastPressedSymbol = -1

    init {
        // The cast succeeds only if view is the inner EditText, not the LinearLayout wrapper.
        editText = view as EditText
        editText.setTypeface(clientFont.fontName, clientFont.fontStyle)
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, clientFont.fontSize)
        editText.setTextColor(Color.BLACK)
        editText.setPadding(2, 1, 2, 1)
        editText.setSingleLine()
        editText.isLongClickable = false
        editText.background = drawBorder()
        editText.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
        addViewToParent()

        // The soft keyboard opens on focus only when it is enabled in settings and custom
        // navigation is off; showVirtualKeyboard decides further when focus arrives.
        editText.showSoftInputOnFocus = SettingsManager.getSettings().device!!.keyboard!!.isEnabledSoftKeyboard && !SettingsManager.getSettings().device!!.screen!!.enableCustomNavigation
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // In upper-case mode, lower-case input is rewritten and the cursor moves to the
                // end, so "ab1" becomes "AB1". The setText call enters this watcher again, which
                // then stops because the text is already upper-case.
                if (!isUpperCase) return
                val s = editable.toString()
                val s2 = s.uppercase(Locale.ROOT)
                if (s != s2) {
                    editText.setText(s.uppercase(Locale.ROOT))
                    editText.setSelection(editText.length())
                }
            }

            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // A non-empty selection is collapsed to the end. Every change calls sendActivity
                // for this handle, but only real insertions or deletions set modified.
                if (editText.selectionStart != editText.selectionEnd)
                    editText.setSelection(editText.text.length)
                if (before > 0 || count > 0) modified = true
                appContext.sendActivity(handle)
            }
        })
        editText.setOnClickListener {
            // The display bars are stabilized again one second after a tap, on the main thread.
            Handler(Looper.getMainLooper()).postDelayed({
                DisplayUtils.stabilizeDisplayBars()
            }, 1000)
        }
    }

    private fun drawBorder(focused: Boolean = false): GradientDrawable {
        // A focused field gets a 2px pink stroke and the active background from settings, an
        // unfocused one a 1px black stroke and the inactive background. Color.parseColor throws
        // IllegalArgumentException on a colour string it cannot parse.
        val border = GradientDrawable()
        val input = SettingsManager.getSettings().device?.input
        if (focused) {
            border.setStroke(2, MainActivity.colorPink)
            if (input?.activeBackground != null)
                border.setColor(Color.parseColor(input.activeBackground))

        } else {
            border.setStroke(1, Color.BLACK)
            if (input?.inactiveBackground != null)
                border.setColor(Color.parseColor(input.inactiveBackground))
        }
        return border
    }

    private fun highlightSelected() {
        editText.background = drawBorder(true)
    }

    private fun unhighlightSelected() {
        editText.background = drawBorder(false)
    }

    override fun onMessage(message: Message?, context: Context): Reply? {
        when (message!!.message) {
            // Protocol versions above 0x100 get the text in Kotlin's default UTF-8; older ones get
            // US-ASCII, where non-ASCII characters become '?'.
            MessageTypes.HHTM_GETTEXT -> return Reply(
                if (Message.HHTMessageVersion > 0x100) editText.text.toString()
                    .toByteArray() else editText.text.toString()
                    .toByteArray(Charsets.US_ASCII)
            )

            // -1 removes the length limit, and any other value becomes the maximum length. This
            // replaces every filter, including the AllCaps and letter-or-digit filters that
            // setStyle may have set. A null parameter falls through to ClientWindow.onMessage.
            MessageTypes.HHTM_SETTEXTLENGTH -> if (message.parameter != null) {
                editText.filters = arrayOf<InputFilter>(
                    InputFilter.LengthFilter(if (message.parameter == -1L) Int.MAX_VALUE else message.parameter!!.toInt())
                )
                return null
            }

            MessageTypes.HHTM_SETTEXT -> {
                setText(message.dataStringFromDefault())
                // Text set by the remote side is not a scan, so the kind reported with the next
                // change is reset.
                labelKind = LabelKind.NONE.code
                return null
            }

            MessageTypes.HHTM_ENABLESCANNING -> {
                // Data is read as byte pairs. The low 8 bits of the first byte select each
                // LabelKind with that code, and the second byte is passed to LabelType, so [k1,
                // a1, k2, a2] gives two entries and an odd trailing byte is ignored. CODE128 also
                // allows EAN128, and NONE is appended whenever data is non-empty. Null or empty
                // data leaves the list empty.
                labelTypes.clear()
                if (message.data?.isNotEmpty() == true) {
                    for (i in 0 until message.data!!.size / 2) {
                        //Add scanner config
                        LabelKind.values().filter { d -> d.code == (message.data!![i * 2].toInt() and 0x00FF).toShort() }
                            .forEach { d ->
                                labelTypes.add(
                                    LabelType(
                                        d,
                                        message.data!![i * 2 + 1].toInt()
                                    )
                                )
                                if (d.name == LabelKind.CODE128.name)
                                    labelTypes.add(LabelType(LabelKind.EAN128))
                            }
                    }
                    labelTypes.add(LabelType(LabelKind.NONE))
                }
                return null
            }

            MessageTypes.HHTM_SETRECTANGLE ->
                message.data?.let {
                    // Four values are read from byte pairs as left, top, right and bottom. For
                    // example, 10, 20, 110, 45 give a left margin of 10, a top margin of 20 and a
                    // size of 100x25. Null data falls through to ClientWindow.onMessage.
                    val left = message.bytesToInteger(it[0], it[1])
                    val top = message.bytesToInteger(it[2], it[3])
                    val right = message.bytesToInteger(it[4], it[5])
                    val bottom = message.bytesToInteger(it[6], it[7])
                    // The cast needs margin-capable layout params; any other type throws
                    // ClassCastException.
                    val params: ViewGroup.MarginLayoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
                    params.topMargin = top
                    params.leftMargin = left
                    view.layoutParams.width = right - left
                    view.layoutParams.height = bottom - top
                    view.requestLayout()
                    parent.onChangeChildSize(view)
                    return null
                }

            else -> {}
        }
        return super.onMessage(message, context)
    }

    override fun getEssentialView(view: View): View {
        return (view as LinearLayout).getChildAt(0) as EditText
    }

    override fun setStyle(styleParams: Long) {
        // Each flag is a bit tested against styleParams. The input type is chosen in priority
        // order: protected, then alpha plus numeric, then numeric, then plain text.
        if ((styleParams and Styles.HHTS_TEXT_READONLY.code) != 0L)
            this.disable()
        else this.enable()

        alphaMask = (styleParams and Styles.HHTS_TEXT_ALPHA.code) != 0L
        // Every branch below assigns inputType again, so upper-casing rests on the AllCaps filter
        // and the isUpperCase watcher rather than on the cap-characters flag. setStyle only ever
        // sets isUpperCase to true.
        if ((styleParams and Styles.HHTS_TEXT_CAPS.code) != 0L) {
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            editText.filters += InputFilter.AllCaps()
            isUpperCase = true
        }
        if ((styleParams and Styles.HHTS_TEXT_PROTECTED.code) != 0L) {
            editText.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else if ((styleParams and Styles.HHTS_TEXT_ALPHA.code) != 0L && (styleParams and Styles.HHTS_TEXT_NUMERIC.code) != 0L) {
            numericMask = false
            editText.inputType = InputType.TYPE_CLASS_TEXT
            val filter =
                InputFilter { source, start, end, dest, dstart, dend ->
                    for (i in start until end) {
                        if (!Character.isLetterOrDigit(source[i])) {
                            return@InputFilter ""
                        }
                    }
                    null
                }
            // Replaces the filter list, which drops any AllCaps filter added above.
            editText.filters = arrayOf(filter)
        } else if ((styleParams and Styles.HHTS_TEXT_NUMERIC.code) != 0L) {
            numericMask = true
            // Because of the branch order, alphaMask is false here, so the EXTENDED flag alone
            // adds the decimal point.
            if (!alphaMask && (styleParams and Styles.HHTS_EXTENDED.code) == 0L) {
                editText.inputType = InputType.TYPE_CLASS_NUMBER
            } else {
                editText.inputType =
                    InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            }
        } else {
            numericMask = false
            editText.inputType = InputType.TYPE_CLASS_TEXT
        }
        autoAdvance = (styleParams and Styles.HHTS_TEXT_AUTOADVANCE.code) != 0L
        if ((styleParams and Styles.HHTS_TEXT_NOAUTOENTERONSCAN.code) != 0L)
            // Auto-enter is only ever turned off here; a later style without this flag does not
            // turn it back on.
            autoEnterOnScan = false
        super.setStyle(styleParams)
        // The keyboard is decided again for a focused field because the input type may have
        // changed.
        if (editText.hasFocus()) showVirtualKeyboard()
    }

    override fun gotFocus() {
        appContext.setScanner(SCANNER_RESUME)
        highlightSelected()
        // Selects all of the text so that typing replaces the current value.
        editText.setSelection(0, editText.text.length)
        showVirtualKeyboard()
        super.gotFocus()
    }

    private fun showVirtualKeyboard() {
        // The keyboard is hidden when neither the soft keyboard nor custom navigation is enabled.
        // Otherwise it is shown only when autoShowNonScannable is on and the field accepts no scan
        // kinds.
        if (!(SettingsManager.getSettings().device!!.keyboard!!.isEnabledSoftKeyboard || SettingsManager.getSettings().device!!.screen!!.enableCustomNavigation)) {
            hideKeyboard()
            return
        }
        if (!SettingsManager.getSettings().device!!.keyboard!!.autoShowNonScannable || !labelTypes.isNullOrEmpty()) {
            hideKeyboard()
        } else {
            showKeyboard()
        }
    }

    override fun lostFocus() {
        appContext.setScanner(SCANNER_SUSPEND)
        unhighlightSelected()
        // Collapses the selection made in gotFocus. Pending edits are then reported once by
        // notifyTextChanged, after ClientWindow's lostFocus.
        editText.setSelection(0)
        super.lostFocus()
        notifyTextChanged()
        hideKeyboard()
    }

    override fun setFontColor(fontColor: Int) {
        editText.setTextColor(fontColor)
    }

    override fun setText(text: String?) {
        editText.setText(text)
    }

    override fun onKeyEntered(code: Int, event: KeyEvent): Boolean {
        // A debounced key returns true, so it is consumed without reaching the field.
        if (CanEnterKey(code, event)) {
            when (code) {
                KeyEvent.KEYCODE_TAB -> {
                    hideKeyboard()
                    notifyTextChanged()
                    focusNextTabView(true)
                    return true
                }

                // Without auto-advance, Enter sends command 1 and returns false, so the key is not
                // consumed here.
                KeyEvent.KEYCODE_ENTER -> {
                    hideKeyboard()
                    notifyTextChanged()
                    if (autoAdvance) {
                        focusNextTabView(true)
                        return true
                    } else {
                        this.onCommand(1)
                        return false
                    }
                }

                // Up and left move to the previous view, down and right to the next; each of them
                // reports pending text first.
                KeyEvent.KEYCODE_DPAD_UP -> {
                    hideKeyboard()
                    notifyTextChanged()
                    focusNextView(false)
                    return true
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    hideKeyboard()
                    notifyTextChanged()
                    focusNextView(true)
                    return true
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    hideKeyboard()
                    notifyTextChanged()
                    focusNextView(false)
                    return true
                }

                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    hideKeyboard()
                    notifyTextChanged()
                    focusNextView(true)
                    return true
                }

                in KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F12 -> {
                    notifyTextChanged()
                }
            }
            // Every key that reaches this point clears the scan kind, because the text is now
            // typed.
            labelKind = LabelKind.NONE.code
            return super.onKeyEntered(code, event)
        }
        return true
    }


    // Drops repeats of the same printing key that arrive within intervalBetweenPress ms
    private fun CanEnterKey(code: Int, event: KeyEvent): Boolean {
        if (!event.isPrintingKey) return true

        // With the 80 ms gap: A at 0 ms is accepted; A at 50 is dropped and restarts the timer; A
        // at 120 is dropped (70 ms); A at 200 is accepted (80 ms). A different key always passes
        // and becomes the new reference.
        if (lastPressedSymbol != code) {
            lastPressedSymbol = code
            lastPress = System.currentTimeMillis()
        } else if (System.currentTimeMillis() - lastPress < intervalBetweenPress) {
            lastPress = System.currentTimeMillis()
            return false
        } else lastPress = System.currentTimeMillis()

        return true
    }

    override fun setFont(newFont: Font) {
        editText.setTypeface(newFont.fontName, newFont.fontStyle)
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, newFont.fontSize)
    }

    private fun notifyTextChanged() {
        // The text and labelKind are sent only when there were edits since the last send, so Tab
        // followed by losing focus reports once.
        if (modified) {
            appContext.sendTextChanged(
                handle,
                editText.text.toString(),
                labelKind.toLong()
            )
            modified = false
        }
    }

    fun sendDataFromScanner(barcode: String, barcodeType: String) {
        // Scans that arrive while EQApplication is not idle are dropped without feedback.
        if (!EQApplication.isIdle()) return
        // "LABEL-TYPE-AB-CD" becomes "AB_CD", which must equal the name of a LabelKind in
        // labelTypes. With an empty list, every scan is rejected with an error toast.
        val stripped = barcodeType.replace("LABEL-TYPE-", "").replace("-", "_")
        if (labelTypes.none { lt -> lt.kind.name == stripped }) {
            EQApplication.showErrorToastMessage("Scanned barcode type $stripped not allowed")
            return
        }
        val text = barcode.trim()
        // Scans that are blank after trimming are ignored.
        if (text.isBlank()) return
        setText(text)
        editText.setSelection(editText.length())
        labelKind = try {
            LabelKind.valueOf(stripped).code
        } catch (error: IllegalArgumentException) {
            LabelKind.UNDEFINED.code
        }
        notifyTextChanged()
        // With auto-enter, a scan either advances through focusNextView, not the tab order that
        // Tab and Enter use, or sends command 1.
        if (autoEnterOnScan) {
            if (autoAdvance) focusNextView(true)
            else this.onCommand(1)
        }
    }

    /**
     * Widens the largest character by half its width rounded up: width 9 gives 4 + 1 = 5, and
     * width 10 gives 5 + 0 = 5. The per-frame extent grows by 4 in both height and width.
     */
    override fun getFontMetrics(): FontMetric {
        val res = super.getFontMetrics()
        val additionalWidth = res.maxFontCharSize.width / 2
        res.maxFontCharSize.increaseWidth(
            additionalWidth + (res.maxFontCharSize.width - additionalWidth * 2)
        )
        res.extentPerFrame.increaseHeight(4)
        res.extentPerFrame.increaseWidth(4)

        return res
    }
}
