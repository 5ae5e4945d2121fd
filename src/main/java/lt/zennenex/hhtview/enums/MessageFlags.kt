/*
 * Single-bit message flags; from matches one exact byte, so a combination such as 0x03 returns
 * null.
 */
package lt.zennenex.hhtview.enums

enum class MessageFlags(var code: Byte) {
    MSGF_SEQUENCEID_PRESENT (0x01),
    MSGF_LPARAMETER_PRESENT (0x02),
    MSGF_SPARAMETER_PRESENT (0x04),
    MSGF_DATA_PRESENT (0x08),

    NO_MSGF(0x00);

    companion object {
        private val map = values().associateBy(MessageFlags::code)
        fun from(type: Byte) = map[type]
    }
}
