/*
 * Names Android key codes for escape, space, F1 to F12 and tab; from takes an Android KeyEvent
 * code and returns the matching entry, or null for any other key.
 */
package lt.zennenex.hhtview.enums

import android.view.KeyEvent

enum class VirtualKeys(val code: Int) {
    VK_ESCAPE(KeyEvent.KEYCODE_ESCAPE),
    VK_SPACE(KeyEvent.KEYCODE_SPACE),
    VK_F1(KeyEvent.KEYCODE_F1),
    VK_F2(KeyEvent.KEYCODE_F2),
    VK_F3(KeyEvent.KEYCODE_F3),
    VK_F4(KeyEvent.KEYCODE_F4),
    VK_F5(KeyEvent.KEYCODE_F5),
    VK_F6(KeyEvent.KEYCODE_F6),
    VK_F7(KeyEvent.KEYCODE_F7),
    VK_F8(KeyEvent.KEYCODE_F8),
    VK_F9(KeyEvent.KEYCODE_F9),
    VK_F10(KeyEvent.KEYCODE_F10),
    VK_F11(KeyEvent.KEYCODE_F11),
    VK_F12(KeyEvent.KEYCODE_F12),
    VK_TAB(KeyEvent.KEYCODE_TAB);

    companion object {
        private val map = values().associateBy(VirtualKeys::code)
        fun from(type: Int) = map[type]
    }
}
