/*
 * Style bit flags held in a Long; the upper bits mean different things for text fields, labels,
 * static drawing and pictures.
 */
package lt.zennenex.hhtview.enums

enum class Styles(val code: Long) {
    HHTS_NONE(0x00000000),
    HHTS_VISIBLE(0x00001000),
    HHTS_DISABLED(0x00000800),
    HHTS_TABSTOP(0x00000100),
    HHTS_GROUP(0x00000200),
    HHTS_EXTENDED(0x00800000),

    // Textfield styles
    HHTS_TEXT_PROTECTED(0x01000000),
    HHTS_TEXT_NUMERIC(0x02000000),
    HHTS_TEXT_ALPHA(0x04000000),
    HHTS_TEXT_CAPS(0x10000000),
    HHTS_TEXT_AUTOADVANCE(0x20000000),
    HHTS_TEXT_READONLY(0x40000000),
    /**
     * Equals HHTS_TEXT_NUMERIC or HHTS_TEXT_ALPHA combined: 0x02000000 or 0x04000000 gives
     * 0x06000000.
     */
    HHTS_TEXT_ALPHANUMERIC(0x06000000),

    // Label styles
    HHTS_LABEL_LEFT(0x00000000),
    HHTS_LABEL_CENTER(0x01000000),
    HHTS_LABEL_RIGHT(0x02000000),
    HHTS_LABEL_WRAPPING(0x08000000),

    // Static styles - drawing
    HHTS_STATIC_LEFT(0x00000000),
    HHTS_STATIC_CENTER(0x01000000),
    HHTS_STATIC_RIGHT(0x02000000),
    HHTS_STATIC_BOTTOM(0x20000000),
    HHTS_STATIC_MIDDLE(0x10000000),

    // Picture styles
    HHTS_PICTURE_NORESIZE(0x04000000),
    HHTS_PICTURE_NOASPECTRATIO(0x08000000),

    HHTS_TEXT_NOAUTOENTERONSCAN(0x80000000);



    companion object {
        /**
         * Repeated codes keep the last entry, so from(0) gives HHTS_STATIC_LEFT, and a combined
         * mask returns null.
         */
        private val map = values().associateBy(Styles::code)
        fun from(type: Long) = map[type]
    }
}
