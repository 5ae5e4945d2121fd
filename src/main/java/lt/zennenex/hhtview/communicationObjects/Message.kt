/*
 * Encodes and decodes one message as a little-endian frame: a flags byte, a 4-byte handle and a
 * 2-byte message type, then an optional sequence id, parameter and data block whose presence the
 * flags record. write derives the flags from the current fields and emits the parts in that fixed
 * order, while read consumes the same order from a stream and fills the fields back in. Every
 * stream read goes through readBytes, which either loops in fillArray, tolerating socket timeouts,
 * or uses readFully. The data accessors then view the payload as text or as 16-bit integers.
 */
package lt.zennenex.hhtview.communicationObjects

import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.math.BigInteger
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.experimental.and
import kotlin.experimental.or
import lt.zennenex.hhtview.Utils.Logger
import lt.zennenex.hhtview.Utils.WifiHelper
import lt.zennenex.hhtview.core.LoggedOutputStream
import lt.zennenex.hhtview.enums.LogDirections
import lt.zennenex.hhtview.enums.LogStage
import lt.zennenex.hhtview.enums.MessageFlags
import lt.zennenex.hhtview.enums.MessageFlags.MSGF_DATA_PRESENT
import lt.zennenex.hhtview.enums.MessageFlags.MSGF_LPARAMETER_PRESENT
import lt.zennenex.hhtview.enums.MessageFlags.MSGF_SEQUENCEID_PRESENT
import lt.zennenex.hhtview.enums.MessageFlags.MSGF_SPARAMETER_PRESENT
import lt.zennenex.hhtview.enums.MessageTypes

class Message(
    var message: MessageTypes?,
    var handle: Long?
) : Serializable {
    var data: ByteArray? = null
    var parameter: Long? = null
    /**
     * Zero means no sequence id is sent and no reply is requested; any other value is written as 2
     * bytes.
     */
    var sequenceId: Int = 0
    var longMessageByteCount = 50

    /**
     * With the default offset of zero the whole array is copied into a fresh one, so later changes
     * to the caller's array do not reach the message.
     */
    fun setData(data: ByteArray, offset: Int = 0) {
        this.data = ByteArray(data.size)
        System.arraycopy(data, offset, this.data!!, offset, data.size)
    }

    fun setData(data: String) {
        val bytes = data.toByteArray()
        this.data = ByteArray(bytes.size)
        System.arraycopy(bytes, 0, this.data!!, 0, bytes.size)
    }

    fun isReplyRequested(): Boolean {
        return sequenceId != 0
    }

    @Throws(IOException::class)
    fun write(output: OutputStream?) {
        // The stream must be a LoggedOutputStream; the cast throws otherwise, before anything is
        // written.
        output as LoggedOutputStream
        var flags: Byte = 0
        if (sequenceId != 0) {
            flags = flags or MSGF_SEQUENCEID_PRESENT.code
        }
        if (this.data != null) {
            if (this.data!!.isNotEmpty()) {
                flags = flags or MessageFlags.MSGF_DATA_PRESENT.code
            }
        }
        // Parameters above 65535 get the 4-byte form and other non-zero values the 2-byte form.
        // Zero sets no flag, which read turns back into 0.
        if (this.parameter != null) {
            if (this.parameter!! > 65535)
                flags = flags or MSGF_LPARAMETER_PRESENT.code
            else if (this.parameter!! != 0L) {
                flags = flags or MSGF_SPARAMETER_PRESENT.code
            }
        }
        output.write(setLitEndian(byteArrayOf(flags)))
        // read always consumes these 4 handle bytes and 2 type bytes, so a frame meant for it
        // needs both fields set.
        if (handle != null) {
            output.write(longToU32Bytes(handle!!))
        }
        if (message != null) {
            output.write(intToU16Bytes(message!!.code.toInt()))
        }

        if ((flags and MSGF_SEQUENCEID_PRESENT.code) == MSGF_SEQUENCEID_PRESENT.code) {
            output.write(intToU16Bytes(sequenceId))
        }
        if ((flags and MSGF_LPARAMETER_PRESENT.code) == MSGF_LPARAMETER_PRESENT.code) {
            if (parameter != null) {
                output.write(longToU32Bytes(parameter!!))
            }
        }
        if ((flags and MSGF_SPARAMETER_PRESENT.code) == MSGF_SPARAMETER_PRESENT.code) {
            if (parameter != null) {
                // toShort keeps the low 16 bits, so 40000 goes out as 40 9C, and bytesToLong reads
                // it back unsigned as 40000.
                output.write(shortToBytes(parameter!!.toShort()))
            }
        }
        if ((flags and MSGF_DATA_PRESENT.code) == MSGF_DATA_PRESENT.code) {
            if (this.data != null) {
                // a 16-bit length of Short.MAX_VALUE means a 32-bit length follows
                if (this.data!!.size < Short.MAX_VALUE) {
                    output.write(intToU16Bytes(this.data!!.size))
                } else {
                    output.write(shortToBytes(Short.MAX_VALUE))
                    output.write(longToU32Bytes(this.data!!.size.toLong()))
                }
                output.write(this.data!!)
            }
        }
        output.flush()
    }


    /**
     * Reads larger than Short.MAX_VALUE use readFully, which throws EOFException at end of stream;
     * smaller ones loop in fillArray. Timeouts propagate without logging, and other failures are
     * logged and rethrown.
     */
    private fun readBytes(input: InputStream, bytes: ByteArray, recSize: Int) {
        try {
            input.mark(Short.MAX_VALUE.toInt())
            if (recSize > Short.MAX_VALUE) {
                DataInputStream(input).readFully(bytes)
            } else {
                fillArray(input, bytes, recSize)
            }
        } catch (ex: SocketTimeoutException) {
            throw ex
        } catch (ex: Exception) {
            Logger.log(ex.stackTraceToString())
            if (ex.cause != null) {
                Logger.log(ex.cause!!.message)
            }
            throw ex
        }
    }


    @Throws(IOException::class, InterruptedException::class)
    fun fillArray(input: InputStream, bytes: ByteArray, length: Int) {
        fillArray(input, bytes, 0, length)
    }

    @Throws(IOException::class, InterruptedException::class)
    fun fillArray(input: InputStream, bytes: ByteArray, offset: Int, requiredSize: Int) {
        var received: Int = 0

        while (received < requiredSize) {
            val ret = try {
                input.read(bytes, offset + received, requiredSize - received)
            } catch (e: SocketTimeoutException) {
                0
            }
            // read gives -1 once the peer has closed the connection
            if (ret < 0) throw EOFException("Connection closed")
            if (ret == 0) {
                if (WifiHelper.isWeakLevel()) {
                    Thread.sleep(50)
                }
            } else {
                received += ret
            }
        }

    }


    fun read(input: InputStream) {
        val flags = ByteArray(1)
        val twoBytes = ByteArray(2)
        val handle = ByteArray(4)
        readBytes(input, flags, 1)
        WifiHelper.recalculateIfNoLevel()
        val fl = flags[0]
        readBytes(input, handle, 4)
        this.handle = bytesToLong(handle)
        val fourBytes = ByteArray(4)
        // Only the first two bytes of fourBytes are filled here, and bytesToShort reads just those
        // two; an unknown code leaves message null, is logged, and parsing continues.
        readBytes(input, fourBytes, 2)
        //reading message
        message = MessageTypes.from(this.bytesToShort(fourBytes))
        if(message==null)
            Logger.log("Unsuported message type: ${this.bytesToShort(fourBytes)}",LogDirections.IN, LogStage.UNKNOWN, null)

        if ((fl and MSGF_SEQUENCEID_PRESENT.code) == MSGF_SEQUENCEID_PRESENT.code) {
            readBytes(input, twoBytes, 2)
            this.sequenceId = this.bytesToShort(twoBytes).toInt()
        }
        if ((fl and MSGF_LPARAMETER_PRESENT.code) == MSGF_LPARAMETER_PRESENT.code) {
            // fourBytes is reused for the 4-byte parameter, overwriting the type bytes read
            // earlier.
            readBytes(input, fourBytes, 4)
            this.parameter = bytesToLong(fourBytes)

        } else if ((fl and MSGF_SPARAMETER_PRESENT.code) == MSGF_SPARAMETER_PRESENT.code) {
            readBytes(input, twoBytes, 2)
            this.parameter = bytesToLong(twoBytes)
        } else {
            this.parameter = 0
        }
        if ((fl and MSGF_DATA_PRESENT.code) == MSGF_DATA_PRESENT.code) {
            readBytes(input, twoBytes, 2)
            var length = bytesToLong(twoBytes)
            // Short.MAX_VALUE marks that the real length follows as 4 bytes
            if (length == Short.MAX_VALUE.toLong()) {
                val lSize = ByteArray(4)
                readBytes(input, lSize, 4)
                length = bytesToLong(lSize)
            }
            // A 4-byte length above Int.MAX_VALUE cannot size an array, so it is rejected here
            // rather than allocated.
            if (length < 0 || length > Int.MAX_VALUE.toLong()) {
                throw IOException("Invalid data length: $length")
            }
            val dat = readData(input, length.toInt())
            this.data = setLitEndian(dat)
        } else {
            this.data = ByteArray(0)
        }
    }

    /**
     * Up to Short.MAX_VALUE the whole array is allocated at once. Beyond that it reads chunks of
     * at most 65536 bytes, doubling capacity but never past length: for 200000 bytes the buffer
     * goes 65536, 131072, then 200000.
     */
    private fun readData(input: InputStream, length: Int): ByteArray {
        if (length <= Short.MAX_VALUE) {
            val bytes = ByteArray(length)
            readBytes(input, bytes, length)
            return bytes
        }
        // grow the buffer as bytes arrive instead of trusting the announced length up front
        val dataInput = DataInputStream(input)
        var bytes = ByteArray(0)
        var read = 0
        while (read < length) {
            val chunk = minOf(length - read, 65536)
            if (bytes.size < read + chunk) {
                bytes = bytes.copyOf(minOf(length.toLong(), maxOf((read + chunk).toLong(), bytes.size.toLong() * 2)).toInt())
            }
            dataInput.readFully(bytes, read, chunk)
            read += chunk
        }
        return bytes
    }

    /**
     * Sums the bytes as an unsigned little-endian number, so [0x40, 0x9C] gives 40000; with the 2
     * or 4 bytes used here the result is never negative.
     */
    private fun bytesToLong(by: ByteArray): Long {
        var sum: Long = 0
        for (i in by.indices) {
            sum += (by[i].toLong() and 0xffL) shl (8 * i)
        }
        return sum
    }


    /**
     * Reads the first two bytes as a signed little-endian short, so values above 32767 come back
     * negative.
     */
    private fun bytesToShort(x: ByteArray): Short {
        val bb = ByteBuffer.wrap(x)
        bb.order(ByteOrder.LITTLE_ENDIAN)
        bb.position(0)
        return bb.short
    }

    private fun longToBytes(x: Long): ByteArray {
        val buffer: ByteBuffer = ByteBuffer.allocate(Long.SIZE_BYTES)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.putLong(x)
        return buffer.array()
    }

    /**
     * Keeps the low four bytes of the little-endian long, that is, x modulo 2^32.
     */
    private fun longToU32Bytes(x: Long): ByteArray {
        val res = longToBytes(x)
        return res.copyOfRange(0, 4)
    }

    private fun intToBytes(x: Int): ByteArray {
        val buffer: ByteBuffer = ByteBuffer.allocate(Int.SIZE_BYTES)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(x)
        return buffer.array()
    }

    private fun intToU16Bytes(x: Int): ByteArray {
        val res = intToBytes(x)
        return res.copyOfRange(0, 2)
    }

    fun shortToBytes(x: Short): ByteArray {
        val buffer: ByteBuffer = ByteBuffer.allocate(Short.SIZE_BYTES)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.putShort(x)
        return buffer.array()
    }

    fun shortToBytes(array: Array<Short>): ByteArray {
        val arrayBytes = array.map { shortToBytes(it) }
        return merge(arrayBytes)
    }

    /**
     * Wrapping and setting the order does not reorder anything; the returned array is x itself.
     */
    private fun setLitEndian(x: ByteArray): ByteArray {
        var bb = ByteBuffer.wrap(x)
        bb.order(ByteOrder.LITTLE_ENDIAN)
        return bb.array()
    }

    /**
     * val1 is the low byte and val2 the high byte, read as a signed 16-bit value: 0x34, 0x12 give
     * 4660, and 0xFF, 0xFF give -1.
     */
    fun bytesToInteger(val1: Byte, val2: Byte): Int {
        val hex = byteArrayOf(val2, val1)
        return BigInteger(hex).toInt()
    }

    private fun bytesToInteger(x: ByteArray): Int {
        val bb = ByteBuffer.wrap(x)
        bb.order(ByteOrder.LITTLE_ENDIAN)
        return bb.int
    }

    /**
     * Bytes below a space are escaped, tab and newline by name and others as \x followed by the
     * byte in decimal.
     */
    private fun printableString(str: ByteArray, length: Int): String {
        val sb = StringBuilder()
        for (i in 0 until length) {
            if (str[i] < ' '.code.toByte()) {
                when (str[i]) {
                    9.toByte() -> sb.append("\\t")
                    10.toByte() -> sb.append("\\n")
                    else -> {
                        sb.append("\\x" + str[i].toString())
                    }
                }
            } else {

                sb.append(str[i])
            }
        }
        return sb.toString()
    }

    /**
     * A single zero byte means no string and yields null. With HHTMessageVersion at 0x200 the
     * UTF-8 branch is the one taken, and NUL characters are stripped either way.
     */
    fun dataStringFromDefault(): String? {
        return if (data!!.size == 1 && data!![0] == 0.toByte()) {
            null
        } else if (HHTMessageVersion > 256) {
            data!!.toString(Charsets.UTF_8).replace("\u0000", "")
        } else {
            data!!.toString(Charsets.US_ASCII).replace("\u0000", "")
        }

    }

    fun dataString(): String {
        // The text is little-endian UTF-16, like the rest of the protocol.
        return data!!.toString(Charsets.UTF_16LE)

    }

    fun dataInt(): IntArray {
        // Each pair of bytes becomes one signed 16-bit value, and an odd trailing byte is dropped.
        val ret = IntArray(data!!.size / 2)
        for (i in 0 until data!!.size / 2) {
            val val1 = data!![i * 2]
            val val2 = data!![i * 2 + 1]
            ret[i] = bytesToInteger(val1, val2)
        }
        return ret
    }

    private fun merge(arrays: List<ByteArray>): ByteArray {
        var array = byteArrayOf()
        arrays.forEach { array += it }
        return array
    }

    companion object {
        val HHTMessageVersion : Long = 0x200
    }

}
