/*
 * Checks the message wire format and the reader thread without a network. Messages are written
 * through LoggedOutputStream into memory and read back with Message.read. InputStreamThread runs
 * on the test thread over a byte stream, which shows how it groups messages into batches for
 * MessageManager's handler and how it reports the end of the stream.
 */
package lt.zennenex.hhtview.communication

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import lt.zennenex.hhtview.AppTestBase
import lt.zennenex.hhtview.communicationObjects.Message
import lt.zennenex.hhtview.core.EQApplication
import lt.zennenex.hhtview.core.LoggedOutputStream
import lt.zennenex.hhtview.enums.MessageTypes
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ProtocolTest : AppTestBase() {

    private fun bytes(vararg messages: Message): ByteArray {
        val out = ByteArrayOutputStream()
        // The Socket passed in is never connected; every byte goes to out.
        messages.forEach { it.write(LoggedOutputStream(out, Socket())) }
        return out.toByteArray()
    }

    private fun message(type: MessageTypes, handle: Long, parameter: Long? = null, sequenceId: Int = 0, data: ByteArray? = null) =
        Message(type, handle).also { m ->
            m.parameter = parameter
            m.sequenceId = sequenceId
            data?.let { m.setData(it) }
        }

    @Test
    fun messagesReadBackAsWritten() {
        // The five messages vary the handle (up to 70000), the parameter, the sequence id and the
        // data (none, text, 40000 bytes), all in one stream.
        val short = message(MessageTypes.HHTM_SETSTYLE, 5, parameter = 0x1100)
        val long = message(MessageTypes.HHTM_SETFONTCOLOR, 70000, parameter = 0xFF0000, sequenceId = 9)
        val text = message(MessageTypes.HHTM_SETTEXT, 6, data = "żalias".toByteArray())
        val photo = message(MessageTypes.HHTM_GET_PHOTO, 7, data = ByteArray(40000) { it.toByte() })
        val none = message(MessageTypes.HHTM_COMMIT, 0, parameter = 0)
        val input = ByteArrayInputStream(bytes(short, long, text, photo, none))

        for (sent in listOf(short, long, text, photo, none)) {
            // Message(null, null) starts empty, and read() fills it from the next message in the
            // stream.
            val read = Message(null, null)
            read.read(input)
            assertEquals(sent.message, read.message)
            assertEquals(sent.handle, read.handle)
            assertEquals(sent.sequenceId, read.sequenceId)
            // A parameter never set reads back as 0, and missing data reads back as an empty
            // array.
            assertEquals(sent.parameter ?: 0L, read.parameter)
            assertArrayEquals(sent.data ?: ByteArray(0), read.data)
        }
        // -1 shows that the reads took exactly the written bytes, with nothing left over.
        assertEquals(-1, input.read())
        // text in the protocol's UTF-16 is little-endian, with no byte-order mark
        assertEquals("żalias", message(MessageTypes.HHTM_SETTEXT, 6, data = "żalias".toByteArray(Charsets.UTF_16LE)).dataString())
    }

    @Test
    fun batchesEndAtACommitOrAQuestionAndAClosedStreamIsOneError() {
        val batches = CopyOnWriteArrayList<List<MessageTypes?>>()
        // The handler may run on another thread, so batches is a CopyOnWriteArrayList that keeps
        // only each batch's message types.
        MessageManager.setHandler { batch -> batches.add(batch.map { it.message }) }
        val stream = ByteArrayInputStream(bytes(
            message(MessageTypes.HHTM_SETTEXT, 1, data = "a".toByteArray()),
            message(MessageTypes.HHTM_SHOW, 1, parameter = 1),
            message(MessageTypes.HHTM_COMMIT, 0),
            message(MessageTypes.HHTM_GETTEXT, 1, sequenceId = 3),
            message(MessageTypes.HHTM_SETTEXT, 1, data = "b".toByteArray())))
        var errors = 0
        // handleError is overridden to count its calls and to clear started.
        val thread = object : InputStreamThread(stream) {
            override fun handleError() {
                errors++
                EQApplication.started = false
            }
        }
        // started must be true before run(); run() executes on the test thread and is not started
        // as a thread.
        EQApplication.started = true
        thread.run()

        // The trailing SETTEXT "b" has no commit or question after it, and it appears in neither
        // batch checked below.
        waitFor("both batches") { batches.size == 2 }
        // Removing the handler keeps this test's handler from reaching later tests.
        MessageManager.setHandler(null)
        assertEquals(listOf(MessageTypes.HHTM_SETTEXT, MessageTypes.HHTM_SHOW, MessageTypes.HHTM_COMMIT), batches[0])
        assertEquals(listOf(MessageTypes.HHTM_GETTEXT), batches[1])
        // The end of the stream reaches handleError exactly once.
        assertEquals(1, errors)
    }
}
