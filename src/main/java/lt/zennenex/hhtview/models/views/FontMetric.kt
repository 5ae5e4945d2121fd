/*
 * Groups three width-and-height sizes and flattens them into a six-element Short array; newMetric
 * gives an instance with all sizes zero.
 */
package lt.zennenex.hhtview.models.views

class FontMetric(
    val maxFontCharSize: Size,
    val extentPerLine: Size,
    val extentPerFrame: Size) {
    companion object {
        fun newMetric(): FontMetric = FontMetric(Size.zeroSize(), Size.zeroSize(), Size.zeroSize())
    }

    /**
     * The order is fixed: character, then line, then frame, each with width before height.
     */
    fun toShortArray(): Array<Short> =
        arrayOf(
            maxFontCharSize.width.toShort(),
            maxFontCharSize.height.toShort(),
            extentPerLine.width.toShort(),
            extentPerLine.height.toShort(),
            extentPerFrame.width.toShort(),
            extentPerFrame.height.toShort())
}
