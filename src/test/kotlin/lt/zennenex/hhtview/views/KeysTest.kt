package lt.zennenex.hhtview.views

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import lt.zennenex.hhtview.AppTestBase
import lt.zennenex.hhtview.R
import lt.zennenex.hhtview.activities.MainActivity
import lt.zennenex.hhtview.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.HhtServer
import stubs.HhtServer.Msg

class KeysTest : AppTestBase() {

    /**
     * A down then an up event go through dispatchKeyEvent, so the activity's own dispatch handles
     * the key as a full press.
     */
    private fun press(activity: MainActivity, keyCode: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    @Test
    fun theVirtualKeyboardTypesIntoTheFieldAndItsEnterSends() {
        device(customNavigation = true)
        val activity = connectedApp()
        val keyboard = activity.findViewById<ViewGroup>(R.id.keyboard_main_container)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.navigation_layout).visibility)

        activity.findViewById<Button>(R.id.keyboard_toggle).performClick()
        assertEquals(View.VISIBLE, keyboard.visibility)
        // The clicks build the field's text; delete then removes only the one character in the
        // selection 2..3, and that removal is what must leave hiO.
        for (tag in listOf("lh", "li", "shift", "lK", "lO")) keyboard.findViewWithTag<Button>(tag).performClick()
        // delete takes only the selected text
        (activity.windows[102L]!!.view as EditText).setSelection(2, 3)
        for (tag in listOf("delete", "enter")) keyboard.findViewWithTag<Button>(tag).performClick()

        waitFor("the text and the command") { received(HhtServer.COMMAND, 102).isNotEmpty() }
        assertEquals("hiO", received(HhtServer.TEXTCHANGED, 102).single().text())
        assertEquals(1L, received(HhtServer.COMMAND, 102).single().param)
    }

    @Test
    fun hotkeysSendTheirCommandsWithOrWithoutAFocusedControl() {
        device()
        val activity = connectedApp()
        // F11 and F2 as the server codes them: no character, the key's scan code in the high byte
        hht!!.send(Msg(100, 2005).data(byteArrayOf(0, 0x85.toByte(), 42, 0)))
        hht!!.send(Msg(100, 2005).data(byteArrayOf(0, 0x3C, 43, 0)))
        hht!!.send(Msg(0, HhtServer.COMMIT))
        waitFor("the hotkeys") { (activity.windows[100L] as ClientRelativeLayout).accelerators.size == 2 }

        press(activity, KeyEvent.KEYCODE_F11)
        waitFor("the F11 command") { received(HhtServer.COMMAND, 100).isNotEmpty() }
        assertEquals(42L, received(HhtServer.COMMAND, 100).single().param)

        // keys that no control takes go to the window that had the focus last
        activity.windows[102L]!!.view.clearFocus()
        // Runs the main looper so the cleared focus applies; the host's activity shadow then
        // answers currentFocus from the window, which gives null.
        Host.pump()
        assertNull(activity.currentFocus)
        press(activity, KeyEvent.KEYCODE_F2)
        // The count is two because the command from F11 is still in the list.
        waitFor("the F2 command") { received(HhtServer.COMMAND, 100).size == 2 }
        assertEquals(43L, received(HhtServer.COMMAND, 100).last().param)
    }

    @Test
    fun tabMovesTheFocusToTheNextTabStop() {
        device()
        val activity = connectedApp()
        assertTrue(activity.windows[102L]!!.view.isFocused)

        press(activity, KeyEvent.KEYCODE_TAB)
        waitFor("the focus on the button") { received(2001, 103).isNotEmpty() }
        assertTrue(activity.windows[103L]!!.view.isFocused)

        // a control that is no tab stop is passed over, forward
        hht!!.create(100, HhtServer.BUTTON, 105, HhtServer.rect(10, 310, 150, 350), HhtServer.VISIBLE or HhtServer.TABSTOP)
        hht!!.send(Msg(105, HhtServer.SETTEXT).text("Next"))
        // VISIBLE alone drops TABSTOP from the list at handle 104, which lies between button 103
        // and the new button 105, so Tab from 103 must land on 105.
        hht!!.send(Msg(104, HhtServer.SETSTYLE).param(HhtServer.VISIBLE))
        hht!!.send(Msg(0, HhtServer.COMMIT))
        waitFor("the new button") { activity.windows[105L]?.view?.isAttachedToWindow == true }
        press(activity, KeyEvent.KEYCODE_TAB)
        waitFor("the focus on the new button") { received(2001, 105).isNotEmpty() }
        assertTrue(activity.windows[105L]!!.view.isFocused)
    }
}
