/*
 * Holds a pixel width and height that callers change in place.
 */
package lt.zennenex.hhtview.models.views

import kotlin.math.roundToInt

/**
 * A width and height in pixels.
 */
class Size(var width: Int, var height: Int) {
    companion object {
        /**
         * Returns a new instance on each call, so callers can change it without affecting others.
         */
        fun zeroSize(): Size = Size(0, 0)

        /**
         * Each float is rounded to the nearest Int, for example 10.5 to 11 and 10.4 to 10.
         */
        fun of(width: Float, height: Float): Size = Size(width.roundToInt(), height.roundToInt())
    }

    fun set(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun increaseWidth(value: Int) {
        width += value
    }

    fun increaseHeight(value: Int) {
        height += value
    }
}
