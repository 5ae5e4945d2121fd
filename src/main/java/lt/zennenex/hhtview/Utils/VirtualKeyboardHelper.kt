/*
 * Drives an on-screen keyboard made of ViewGroups of tagged Buttons, acting on whichever EditText
 * has focus in the main activity. Tags decide what a button does: "s" or "l" plus one character
 * types that character, "delete", "enter" and "shift" edit or toggle, and "show_<name>" swaps to
 * the sibling keyboard tagged <name>. All keyboards are children of one container. Switching hides
 * the current one, shows the matching sibling and then enables or disables its controls for the
 * field's input type. initButtons must run before any click does anything, while toggle and show
 * pick the starting keyboard from the focused field.
 */
package lt.zennenex.hhtview.Utils

import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.Button
import android.widget.EditText
import lt.zennenex.hhtview.R
import lt.zennenex.hhtview.core.EQApplication

class VirtualKeyboardHelper {
    companion object {
        /**
         * Only direct children of each keyboard are scanned, so buttons nested deeper get no
         * listener. Buttons that are disabled when this runs are skipped for good.
         */
        fun initButtons(vararg keyboards: ViewGroup) {
            // Iterate over all keyboards and attach listeners to the buttons
            for (keyboard in keyboards) {
                for (i in 0 until keyboard.childCount) {
                    val view = keyboard.getChildAt(i)

                    if (view is Button) {
                        // Skip disabled buttons
                        if (!view.isEnabled) continue

                        // A button without a tag gets an empty string, which matches no branch and
                        // is left without a listener.
                        val tag = view.tag?.toString() ?: ""

                        // Adding actions to buttons based on tag
                        when {
                            tag.startsWith("s") && tag.length == 2 -> addSymbolAction(view)
                            tag.startsWith("l") && tag.length == 2 -> addSymbolAction(view)
                            tag == "delete" -> addRemoveSymbolAction(view)
                            tag == "enter" -> addEnterAction(view)
                            tag == "shift" -> addShiftAction(view)
                            tag.startsWith("show_") -> addShowAction(view, tag)
                        }
                    }
                }
            }
        }

        private fun addShowAction(view: Button, tag: String) {
            view.setOnClickListener {
                val input = getCurrentInput()
                val inputType = input?.inputType ?: 0
                // Dropping the five-character prefix turns "show_numbers" into "numbers". With no
                // focused field the input type is 0, which configureButtons treats as plain text,
                // so every control it handles is enabled.
                changeKeyboard(view.parent, tag.substring(5, tag.length), inputType)
            }
        }

        /**
         * Hides the given keyboard, then shows every sibling whose tag equals type, so asking for
         * the keyboard's own tag shows it again. A matching sibling must be a ViewGroup, or the
         * cast throws. A null or non-ViewGroup keyboard makes this do nothing.
         */
        fun changeKeyboard(keyboard: ViewParent?, type: String, inputType: Int) {
            if (keyboard is ViewGroup) {
                VisibilityUtils.hide(keyboard)
                val parent: ViewParent? = keyboard.parent
                if (parent is ViewGroup) {
                    for (i in 0 until parent.childCount) {
                        val childAt = parent.getChildAt(i)
                        val tag = childAt.tag?.toString() ?: ""
                        if (tag != type) continue

                        VisibilityUtils.show(childAt)
                        configureButtons(childAt as ViewGroup, inputType)
                    }
                }
            }
        }

        /**
         * The input type is compared for exact equality, so any extra flag makes it count as plain
         * text. Example: TYPE_CLASS_NUMBER leaves shift enabled but disables the show_ buttons and
         * the comma and dot keys. The decimal type keeps comma and dot enabled.
         */
        private fun configureButtons(keyboard: ViewGroup, inputType: Int) {
            val isUpper = inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
            val isDecimal = inputType == (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
            val isNumber = inputType == InputType.TYPE_CLASS_NUMBER

            // Letter case is set before shift is enabled or disabled, so uppercase fields end with
            // capitals and no way to undo them.
            shift(keyboard, isUpper)

            for (i in 0 until keyboard.childCount) {
                val childView: View = keyboard.getChildAt(i)
                val tag = childView.tag?.toString() ?: ""

                // Only the shift, show_ and comma and dot keys are touched here, and every other
                // button keeps its enabled state.
                if (tag == "shift") childView.isEnabled = !isUpper
                else if (tag.startsWith("show_")) childView.isEnabled = !isDecimal && !isNumber
                else if (tag == "s," || tag == "s.") childView.isEnabled = !isNumber
            }
        }

        private fun addShiftAction(view: Button) {
            view.setOnClickListener {
                pressShift(view.parent)
            }
        }

        /**
         * Each letter flips on its own, so a mix of cases swaps letter by letter. Any view tagged
         * "l" plus one character must be a Button, or the cast throws.
         */
        fun pressShift(keyboard: ViewParent) {
            if (keyboard is ViewGroup) {
                for (i in 0 until keyboard.childCount) {
                    val childView: View = keyboard.getChildAt(i)
                    val tag = childView.tag?.toString() ?: ""

                    // Update text based on shift state
                    if (tag.startsWith("l") && tag.length == 2) {
                        var letter = tag[1]
                        // Toggle case of the letter
                        letter = if (letter.isUpperCase()) {
                            letter.lowercaseChar() // Switch to lowercase
                        } else {
                            letter.uppercaseChar() // Switch to uppercase
                        }
                        // The tag is rewritten as well as the label, because addSymbolAction reads
                        // the character to type from the tag.
                        childView.tag = "l$letter"
                        (childView as Button).text = letter.toString()
                    }
                }
            }
        }

        /**
         * Unlike pressShift, this sets the case outright from capsOn whatever the letters showed
         * before.
         */
        private fun shift(keyboard: ViewParent, capsOn: Boolean) {
            if (keyboard is ViewGroup) {
                for (i in 0 until keyboard.childCount) {
                    val childView: View = keyboard.getChildAt(i)
                    val tag = childView.tag?.toString() ?: ""

                    // Update text based on shift state
                    if (tag.startsWith("l") && tag.length == 2) {
                        var letter = tag[1]
                        // Set case of the letter from the caps state
                        letter = if (capsOn) {
                            letter.uppercaseChar() // Switch to uppercase
                        } else {
                            letter.lowercaseChar() // Switch to lowercase
                        }
                        childView.tag = "l$letter"
                        (childView as Button).text = letter.toString()
                    }
                }
            }
        }

        private fun addEnterAction(view: Button) {
            view.setOnClickListener {
                enterClick()
            }
        }

        /**
         * Only a key-down event is sent, with no matching key-up.
         */
        fun enterClick() {
            val current = EQApplication.mainActivityInstance?.currentFocus ?: return
            if (current !is EditText) return

            val keyEvent = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)
            current.dispatchKeyEvent(keyEvent)
        }

        private fun addRemoveSymbolAction(view: Button) {
            view.setOnClickListener {
                removeSymbol()
            }
        }
        /**
         * Example with "abc": with the cursor at 2, removeRange(1, 2) leaves "ac" with the cursor
         * at 1. With a selection from 1 to 3, deleteStart is 2, removeRange(1, 3) leaves "a" and
         * the cursor goes to 1.
         */
        fun removeSymbol() {
            val current = EQApplication.mainActivityInstance?.currentFocus ?: return
            if (current !is EditText) return

            val start = current.selectionStart
            val end = current.selectionEnd
            if (start == 0 && end == 0) return // Nothing to remove

            // With no selection the character before the cursor is removed; with a selection, only
            // the selected text.
            val deleteStart = if (start == end) start else start + 1
            // setText replaces the whole text, so the cursor is placed again right after.
            current.setText(current.text.removeRange(deleteStart - 1, end))
            current.setSelection(deleteStart - 1)
        }

        private fun addSymbolAction(view: Button) {
            view.setOnClickListener {
                // The symbol is the second character of the tag
                val symbol = view.tag.toString().subSequence(1, 2)
                enterSymbol(symbol)
            }
        }

        /**
         * Nothing happens unless the focused view is an EditText. With a selection, all text is
         * replaced, not just the selected part, and the cursor ends after the symbol.
         */
        fun enterSymbol(symbol: CharSequence) {
            // Get the current input field (EditText)
            val current = EQApplication.mainActivityInstance?.currentFocus ?: return
            if (current !is EditText) return

            val start = current.selectionStart
            val end = current.selectionEnd

            if (start == end) {
                // If no selection, insert the symbol at the cursor position
                current.text.insert(start, symbol)
            } else {
                // If text is selected, replace the whole text with the symbol
                current.setText(symbol)
                current.setSelection(symbol.length)
            }
        }

        /**
         * With no focused EditText the keyboard is hidden even if it was already hidden, so it
         * never shows without a field to type into.
         */
        fun toggle(keyboardLayout: ViewGroup) {
            val currentInput = getCurrentInput()
            if (currentInput == null) {
                hide(keyboardLayout)
                return
            }

            if (keyboardLayout.visibility == View.VISIBLE) {
                hide(keyboardLayout)
            } else {
                show(keyboardLayout, currentInput)
            }
        }

        fun getCurrentInput() : EditText? {
            val current = EQApplication.mainActivityInstance?.currentFocus ?: return null
            if (current !is EditText) return null
            return current
        }

        /**
         * Both numeric types get "numbers", and every other input type, password and caps
         * included, gets "full". If no child is visible, changeKeyboard gets null and nothing is
         * switched.
         */
        private fun setLayout(keyboardLayout: ViewGroup, input: EditText) {
            val visibleKeyboard = getVisibleKeyboard(keyboardLayout)

            if (input.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)) {
                changeKeyboard(visibleKeyboard, "full", input.inputType)
            }
            else if (input.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                changeKeyboard(visibleKeyboard, "full", input.inputType)
            }
            else if (input.inputType == (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)) {
                changeKeyboard(visibleKeyboard, "numbers", input.inputType)
            }
            else if (input.inputType == InputType.TYPE_CLASS_NUMBER) {
                changeKeyboard(visibleKeyboard, "numbers", input.inputType)
            }
            else {
                changeKeyboard(visibleKeyboard, "full", input.inputType)
            }
        }

        /**
         * Returns the first visible child, and that child must be a ViewGroup or the cast throws.
         */
        private fun getVisibleKeyboard(keyboardLayout: ViewGroup) : ViewGroup? {
            for (i in 0 until keyboardLayout.childCount) {
                val childView: View = keyboardLayout.getChildAt(i)
                if (childView.visibility == View.VISIBLE) {
                    return childView as ViewGroup
                }
            }
            return null
        }

        fun hide(keyboardLayout: View) {
            VisibilityUtils.hide(keyboardLayout)
        }

        /**
         * The layout is chosen before the container is shown, so the right keyboard is already
         * visible when it appears.
         */
        private fun show(keyboardLayout: ViewGroup, input: EditText) {
            setLayout(keyboardLayout, input)
            VisibilityUtils.show(keyboardLayout)
        }

        /**
         * Shows nothing unless there is both a focused EditText and a keyboard_main_container in
         * the main activity.
         */
        fun show() {
            val input = getCurrentInput() ?: return
            val keyboardLayout = EQApplication.mainActivityInstance ?.findViewById<ViewGroup>(R.id.keyboard_main_container) ?: return
            show(keyboardLayout, input)
        }
    }
}
