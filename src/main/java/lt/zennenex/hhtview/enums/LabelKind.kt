/*
 * Lists barcode symbologies with a numeric code each; several share a code.
 */
package lt.zennenex.hhtview.enums

enum class LabelKind(val code: Short) {

    NONE(0),
    AUSPOSTAL(128),
    AZTEC(97),
    BOOKLAND(17),
    CANPOSTAL(128),
    CHINESE_2OF5(52),
    CODABAR(32),
    CODE11(56),
    CODE128(64),
    CODE32(41),
    CODE39(40),
    CODE93(72),
    COMPOSITE_AB(120),
    COMPOSITE_C(120),
    COUPON(16),
    D2OF5(49),
    DATAMATRIX(106),
    DUTCHPOSTAL(128),
    DATABAR_COUPON(24),
    EAN128(65),
    EAN13(17),
    EAN8(17),
    GS1_DATABAR(24),
    GS1_DATABAR_EXP(24),
    GS1_DATABAR_LIM(24),
    I2OF5(50),
    IATA2OF5(48),
    ISBT128(64),
    JAPPOSTAL(128),
    KOREAN_3OF5(128),
    MATRIX_2OF5(52),
    MAXICODE(101),
    MICROPDF(81),
    MICROQR(112),
    MSI(8),
    PDF417(81),
    QRCODE(112),
    TLC39(120),
    TRIOPTIC39(40),
    UKPOSTAL(128),
    UPCA(16),
    UPCE0(16),
    UPCE1(16),
    US4STATE(128),
    US4STATE_FICS(128),
    USPLANET(128),
    USPOSTNET(128),
    GS1_DATAMATRIX(106),
    GS1_QRCODE(112),
    DOTCODE(136),
    UNDEFINED(255);

    companion object {
        /**
         * associateBy keeps the last entry for a repeated key, so from(17) returns EAN8 rather
         * than BOOKLAND or EAN13, from(128) returns USPOSTNET, and an unlisted code returns null.
         */
        private val map = values().associateBy(LabelKind::code)
        fun from(type: Short) = map[type]
    }
}
