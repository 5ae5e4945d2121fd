package lt.zennenex.hhtview.Utils

import android.graphics.Typeface
import lt.zennenex.hhtview.BASE_FONT

class Font {
    /**
     * Get font name
     *
     * @return font name
     */
    val fontName: Typeface
    /**
     * Get font size
     *
     * @return font size
     */
    val fontSize: Float
    /**
     * Get font style
     *
     * @return font style
     */
    val fontStyle: Int


    /**
     * Get HHT font size
     * @return int
     */
    val hhtFontSize: Int
        get() = Math.rint((fontSize / FontRate).toDouble()).toInt()

    /**
     * Return font full information: name, style, size
     * @return string, fullName + fontStyle + fontSize
     */
    val fontString: String
        get() = this.fontName.toString() + "-" + this.fontStyle + "-" + this.hhtFontSize

    /**
     * Constructor
     *
     * @param fontName Font name
     * @param size     Font size
     * @param style    Font style
     */
    constructor(fontName: Typeface, size: Int, style: Int) {
        this.fontName = fontName
        this.fontSize = size.toFloat()
        this.fontStyle = style
    }

    companion object {
        /**
         * Computed once on first access to the companion. Device font settings must already be
         * loaded, or the `!!` throws. With a device size of 36 the rate is 2.0.
         */
        private val FontRate = SettingsManager.getSettings().device!!.font!!.size!! / BASE_FONT

        /**
         * Calculate font size
         *
         * @param fontSize Font size
         * @return calculated font size
         */
        private fun calculateFont(fontSize: Int): Int {
            return Math.rint((fontSize * FontRate).toDouble()).toInt()
        }

        /**
         * Create default font
         *
         * @return Font
         */
        fun createDefault(): Font {
            return Font(Typeface.MONOSPACE, SettingsManager.getSettings().device!!.font!!.size!!.toInt(), Typeface.NORMAL)
        }

        /**
         * Create font by string
         *
         * @param resource String font
         * @return Font
         */
        fun of(resource: String): Font {
            var fontSize = Font.calculateFont(SettingsManager.getSettings().device!!.font!!.size!!.toInt())
            var fontName = Typeface.MONOSPACE
            var style = Typeface.NORMAL
            var parts = resource.split("-")

            // Only strings of the form name-style-size are parsed. Anything else keeps the scaled
            // default monospace font.
            if (parts.size == 3) {

                parts = parts.map { it.trim() }
                // A non-positive size keeps the default. A non-numeric part throws
                // NumberFormatException.
                if (parts[2].toFloat() > 0) {
                    fontSize = Font.calculateFont(parts[2].toInt())
                }

                // Style 1 is bold and 2 is italic. Any other value stays normal. With rate 2.0,
                // "x-1-10" gives bold size 20.
                if (parts[1].toFloat() == 1.0f) {
                    style = Typeface.BOLD
                } else if (parts[1].toFloat() == 2.0f) {
                    style = Typeface.ITALIC
                }

                fontName = Typeface.create(Typeface.MONOSPACE, style)
            }

            return Font(fontName, fontSize, style)
        }
    }
}
