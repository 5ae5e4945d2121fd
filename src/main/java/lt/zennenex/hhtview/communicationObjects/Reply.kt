/*
 * Wraps raw reply bytes; data() returns a copy and throws if null.
 */
package lt.zennenex.hhtview.communicationObjects

class Reply(var data: ByteArray?) {

    override fun toString(): String {
        return data.contentToString()
    }

    fun data(): ByteArray {
        return (data?.clone() as ByteArray)
    }
}
