/*
 * Converts key values for the app: buildAccelerator turns a packed 16-bit key value into an
 * Accelerator that holds a flag byte, an Android key code and the given command. The two byte
 * helpers write shorts as bytes and format byte arrays as text. None of the methods share state.
 */
package lt.zennenex.hhtview.Utils

import android.view.KeyEvent
import java.nio.ByteBuffer
import java.nio.ByteOrder
import lt.zennenex.hhtview.FALT
import lt.zennenex.hhtview.enums.VirtualKeys

class Utils {
    companion object {
        /**
         * The low byte picks the family: zero means the high byte is an extended value, and
         * anything else only matches Tab, Escape or Space. The ranges don't overlap, so at most
         * one branch sets the result, and input that matches nothing leaves fVirt and key at zero.
         * Example: 0x6A00 has high byte 0x6A, which gives KEYCODE_F1 + 2 (F3) with the Alt flag.
         */
        fun buildAccelerator(hhtAcc: Int, cmd: Int): Accelerator {
            var fVirt: Byte = 0x00
            var key: Int = 0
            val accelerator: Accelerator = Accelerator(0x00, 0x00, cmd)

            val hhDelphiVirtKeyCode = hhtAcc.toByte()
            if (hhDelphiVirtKeyCode == 0x00.toByte()) { //non printable extended key
                val wordRepresentation = (hhtAcc shr 8) and 0xFF
                if (wordRepresentation >= 0x3B && wordRepresentation <= 0x44) { //F1..F10
                    key = KeyEvent.KEYCODE_F1 + wordRepresentation - 0x3B
                    fVirt = 1
                }
                if (wordRepresentation >= 0x85 && wordRepresentation <= 0x86) { //F11..F12
                    // F11 and F12 map onto key codes 141 and 142.
                    key = KeyEvent.KEYCODE_F11 + wordRepresentation - 0x85
                    fVirt = 1
                }
                if (wordRepresentation >= 0x68 && wordRepresentation <= 0x71) { //alt+F1..alt+F10
                    fVirt = (1 or FALT).toByte()
                    key = KeyEvent.KEYCODE_F1 + wordRepresentation - 0x68
                }
                if (wordRepresentation >= 0x8B && wordRepresentation <= 0x8C) { //alt+F11..alt+F12
                    fVirt = (1 or FALT).toByte()
                    key = KeyEvent.KEYCODE_F11 + wordRepresentation - 0x8B
                }
            } else {
                if (((hhtAcc shr 8) and 0xFF) == 0x00) { //printable control keys
                    when (hhtAcc) {
                        0x09 -> {
                            fVirt = 0x01
                            key = VirtualKeys.VK_TAB.code
                        }

                        0x1B -> {
                            fVirt = 0x01
                            key = VirtualKeys.VK_ESCAPE.code
                        }

                        0x20 -> {
                            fVirt = 0x01
                            key = VirtualKeys.VK_SPACE.code
                        }
                    }
                }
            }

            accelerator.fVirt = fVirt
            accelerator.key = key
            return accelerator
        }

        /**
         * Writes the low byte first, so 0x0102 becomes [0x02, 0x01].
         */
        fun shortToBytes(x: Short): ByteArray {
            val buffer: ByteBuffer = ByteBuffer.allocate(2)
            buffer.order(ByteOrder.LITTLE_ENDIAN) //important: set byte order
            buffer.putShort(x)
            return buffer.array()
        }

        /**
         * Bytes print as signed decimals, so [[1, -1], [3]] gives "1 -1, 3", and an empty list
         * gives an empty string.
         */
        fun outputToString(details: List<ByteArray>): String {
            return details.joinToString(separator = ", ") { bytes -> bytes.joinToString(separator = " ")}
        }
    }
}
