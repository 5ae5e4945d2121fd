package lt.zennenex.hhtview.communication

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicLong
import lt.zennenex.hhtview.AppTestBase
import lt.zennenex.hhtview.CHECK_LICENSE
import lt.zennenex.hhtview.RECEIVER_DATA
import lt.zennenex.hhtview.RECEIVER_MSG_OBJECT
import lt.zennenex.hhtview.RECEIVER_SEND_REPLY
import lt.zennenex.hhtview.RESTART_SOCKETS
import lt.zennenex.hhtview.activities.MainActivity
import lt.zennenex.hhtview.communicationObjects.Message
import lt.zennenex.hhtview.core.EQApplication
import lt.zennenex.hhtview.enums.MessageTypes
import lt.zennenex.hhtview.views.ClientButton
import lt.zennenex.hhtview.views.ClientListView
import lt.zennenex.hhtview.views.ClientRelativeLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import lt.zennenex.hhtview.host.Host
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.HhtServer
import stubs.HhtServer.Msg

class ConnectionTest : AppTestBase() {

    /**
     * windows maps the server's handles to client views, and the label is handle 101.
     */
    private fun label(activity: MainActivity) = activity.windows[101L]!!.view as TextView

    /**
     * Reads the payload as consecutive little-endian signed 16-bit values, and size / 2 drops an
     * odd trailing byte; for example, bytes 0x40, 0x01 give 320.
     */
    private fun shorts(data: ByteArray): List<Int> {
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        return List(data.size / 2) { buffer.short.toInt() }
    }

    /**
     * Replies are matched only by seq, so each request in a test needs a seq it has not used; with
     * a reused seq, first() would return the older reply.
     */
    private fun request(message: Msg): Msg {
        hht!!.send(message)
        waitFor("the reply to ${message.seq}") { received(HhtServer.REPLY).any { it.seq == message.seq } }
        return received(HhtServer.REPLY).first { it.seq == message.seq }
    }

    @Test
    fun findsTheServerDrawsItsScreenAndSendsBackTextAndCommands() {
        device()
        val activity = connectedApp(lookup = true)

        val frame = activity.windows[100L] as ClientRelativeLayout
        assertTrue(frame.layout.isAttachedToWindow && frame.layout.visibility == android.view.View.VISIBLE)
        assertEquals("Scan or type a code", label(activity).text.toString())
        assertEquals("OK", (activity.windows[103L] as ClientButton).button.text.toString())
        val list = (activity.windows[104L] as ClientListView).listView.adapter
        assertEquals(listOf("Apples", "Bananas", "Cherries"), (0 until list.count).map { list.getItem(it) })
        // the replies the server asked for: the field's text and the desktop's rectangle
        assertEquals(listOf(102L, 0L), received(HhtServer.REPLY).map { it.handle })
        // These are the sequence numbers the server used for its two questions, echoed in the
        // replies.
        assertEquals(listOf(1, 2), received(HhtServer.REPLY).map { it.seq })

        (activity.windows[102L]!!.view as EditText).setText("hello")
        (activity.windows[103L] as ClientButton).button.performClick()
        waitFor("the server's answer") { label(activity).text.toString() == "hello" }
        // last() takes the newest text change for field 102, so any earlier change for that field
        // does not affect the check.
        assertEquals("hello", received(HhtServer.TEXTCHANGED, 102).last().text())
        // single() requires exactly one command for button 103 from the one click.
        assertEquals(HhtServer.BUTTON_COMMAND.toLong(), received(HhtServer.COMMAND, 103).single().param)
    }

    @Test
    fun windowsAnswerTheServersQuestions() {
        device()
        val activity = connectedApp()
        val label = label(activity)

        val rectangle = request(Msg(101, HhtServer.GETRECTANGLE).seq(3))
        // The four values come in the order right, bottom, left, top, and they match the label's
        // own bounds.
        assertEquals(listOf(label.right, label.bottom, label.left, label.top), shorts(rectangle.data))
        // a frame answers its width and the height of its content: the list ends at 300
        assertEquals(listOf(0, 0, 320, 300), shorts(request(Msg(100, HhtServer.GETRECTANGLE).seq(7)).data))

        (activity.windows[102L]!!.view as EditText).setText("abc")
        // GETTEXT returns the field's current text, and no commit is needed after setText.
        assertEquals("abc", request(Msg(102, HhtServer.GETTEXT).seq(4)).text())

        // Six values come back; the test only requires the first two to be positive.
        val metrics = shorts(request(Msg(101, 1032).seq(5)).data)
        assertEquals(6, metrics.size)
        assertTrue(metrics[0] > 0 && metrics[1] > 0)

        // a left label without wrapping keeps to one line and to its own size
        assertTrue(label.isSingleLine)
        // The answer is the label's own width and height, so the limits in the request do not
        // stretch or shrink it.
        assertEquals(listOf(label.width, label.height), shorts(request(Msg(101, 1013).seq(8).data(byteArrayOf(-56, 0, 40, 0))).data))

        // a centred label is measured unless the height limit is 0: then it keeps its own size
        hht!!.send(Msg(101, HhtServer.SETSTYLE).param(HhtServer.VISIBLE or 0x01000000))
        // Seq 6 comes after 7 and 8 above; any number not yet used works, because matching is by
        // seq alone.
        val preferred = request(Msg(101, 1013).seq(6).data(byteArrayOf(-56, 0, 0, 0)))
        assertEquals(listOf(label.width, label.height), shorts(preferred.data))
    }

    @Test
    fun aLostConnectionAsksOnceToReconnect() {
        device()
        connectedApp()
        hht!!.disconnect()
        waitFor("the reconnect question") { dialogText() == RESTART_SOCKETS }
        // The extra pumps give the app time to show a second dialog, which the count below rules
        // out.
        repeat(20) { Host.pump() }
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is AlertDialog && shadowOf(it).message == RESTART_SOCKETS })

        // Accepting reconnects the app and the screen is built again, so the replies grow from 2
        // to 4.
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the screen again") { received(HhtServer.REPLY).size == 4 }
    }

    @Test
    fun aNewTallestFrameWithoutAFocusTakesIt() {
        device()
        val activity = connectedApp()
        // Frame 200 goes on the desktop (parent 0) and holds a tab-stop field 201 and a label;
        // nothing shows until the COMMIT.
        hht!!.create(0, HhtServer.FRAME, 200, HhtServer.rect(0, 0, 320, 400), HhtServer.VISIBLE)
        hht!!.create(200, HhtServer.TEXTFIELD, 201, HhtServer.rect(10, 10, 300, 50), HhtServer.VISIBLE or HhtServer.TABSTOP)
        hht!!.create(200, HhtServer.LABEL, 202, HhtServer.rect(10, 300, 300, 340), HhtServer.VISIBLE)
        hht!!.send(Msg(0, HhtServer.COMMIT))

        waitFor("the focus in the new frame") { received(2001, 201).isNotEmpty() }
        // After the commit the new field holds the focus on the device as well.
        assertTrue(activity.windows[201L]!!.view.isFocused)
    }

    @Test
    fun aPictureAlignsToTheRightAndBottomOfItsFrame() {
        device()
        val activity = connectedApp()
        // Window 105 is created under frame 100 from a raw CREATE payload; style and picture
        // follow, and each step ends with a commit.
        hht!!.send(Msg(100, HhtServer.CREATE).data(byteArrayOf(0x91.toByte(), 0x13, 105, 0)))
        hht!!.send(Msg(0, HhtServer.COMMIT))
        hht!!.send(Msg(105, HhtServer.SETSTYLE).param(HhtServer.VISIBLE or 0x02000000 or 0x20000000))
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        // The payload is four zero bytes followed by a 20x10 PNG.
        hht!!.send(Msg(105, 1071).data(ByteArray(4) + png.toByteArray()))
        hht!!.send(Msg(0, HhtServer.COMMIT))

        // A view width of 20 shows that the decoded bitmap has sized the view.
        waitFor("the picture") { activity.windows[105L]?.view?.width == 20 }
        val frame = (activity.windows[100L] as ClientRelativeLayout).layout
        val picture = activity.windows[105L]!!.view
        // The picture's right and bottom edges equal the frame's width and height, so it sits in
        // the frame's bottom-right corner.
        assertEquals(listOf(frame.width, frame.height), listOf(picture.right, picture.bottom))
    }

    /**
     * A server that takes a large reply slowly: the screen goes on while the reply is written.
     */
    @Test
    fun aLargeReplyOnASlowLinkLeavesTheScreenFree() {
        device()
        val activity = startApp()
        // Port 0 takes a free loopback port, and the backlog of 1 is enough for the single
        // connection.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val taken = AtomicLong()
        // The reader sleeps 3 s before it reads anything, so the socket buffers fill and any
        // blocking write stalls; after that it counts every byte until the stream ends.
        Thread {
            server.accept().use { socket ->
                Thread.sleep(3000)
                val buffer = ByteArray(65536)
                // read() gives -1 at the end of the stream; takeIf turns that, or 0, into null,
                // and the elvis break ends the loop.
                while (true) taken.addAndGet(socket.getInputStream().read(buffer).takeIf { it > 0 }?.toLong() ?: break)
            }
        }.start()
        // Setting bestServer skips the lookup and points the app at this socket.
        EQApplication.bestServer = InetSocketAddress(InetAddress.getLoopbackAddress(), server.localPort)
        activity.getCheckResult(true, CHECK_LICENSE)
        waitFor("the connection") { EQApplication.started }

        // 32 shl 20 is 33,554,432 bytes of data, far more than the socket buffers hold while the
        // reader sleeps.
        val reply = Message(MessageTypes.HHTM_REPLY, 100L).apply { setData(ByteArray(32 shl 20)) }
        val bundle = Bundle().apply { putSerializable(RECEIVER_MSG_OBJECT, reply) }
        activity.sendBroadcast(Intent(RECEIVER_SEND_REPLY).putExtra(RECEIVER_DATA, bundle).setPackage(activity.packageName))
        val start = System.currentTimeMillis()
        // One pump has to come back within 2 s while the reader is still asleep; a write on the
        // host loop would block for at least the 3 s sleep.
        Host.pump()
        assertTrue(System.currentTimeMillis() - start < 2000)

        // The check is greater than, not equal, because the stream also carries the message header
        // on top of the 32 MiB of data.
        waitFor("the whole reply", 30) { taken.get() > 32 shl 20 }
        server.close()
    }
}
