/*
 * Maps numeric control type codes to control kinds; from returns the matching entry, or null for a
 * code not listed.
 */
package lt.zennenex.hhtview.enums

enum class ControlTypes(val code: Short) {
    HHTC_CANVAS(5001),
    HHTC_LABEL(5002),
    HHTC_TEXTFIELD(5003),
    HHTC_PROGRESSINDICATOR(5004),
    HHTC_LISTBOX(5005),
    HHTC_BUTTON(5006),
    HHTC_TEXTFIELDEXT(5007),
    HHTC_PICTURE(5009),
    HHTC_FRAME(5008);


    companion object {
        private val map = ControlTypes.values().associateBy(ControlTypes::code)
        fun from(type: Short) = map[type]
    }
}
