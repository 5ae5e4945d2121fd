/*
 * Shows a picture control inside a RelativeLayout parent. onMessage stores the raw picture bytes
 * on HHTM_SETPICTURE, decodes them on demand into a cached Bitmap and aligns it by the static
 * alignment bits of the last style passed to setStyle. HHTM_SETRECTANGLE moves the view down by
 * setting a top margin. The cache bmp and the raw bytes imgData are shared state: setImage and
 * setStyle both clear the shown drawable and the cache, so the next adjustImg decodes the bytes
 * again. Both message paths call initializeLayoutParams first, because adjustImg and the margin
 * update cast the view's layout params.
 */
package lt.zennenex.hhtview.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import lt.zennenex.hhtview.Utils.Logger
import lt.zennenex.hhtview.communicationObjects.Message
import lt.zennenex.hhtview.communicationObjects.Reply
import lt.zennenex.hhtview.enums.ControlTypes
import lt.zennenex.hhtview.enums.MessageTypes
import lt.zennenex.hhtview.enums.Styles

@SuppressLint("AppCompatCustomView")
class ClientImageView(handle: Long, parent: ClientWindow, context: Context)
    : ClientWindow(context, ControlTypes.HHTC_PICTURE, handle, parent, ImageView(context)) {

    private lateinit var imageView: ImageView
    /**
     * Decoded form of imgData. It is null until the first decode, after a reset, or when decoding
     * fails.
     */
    private var bmp: Bitmap? = null
    private var imgData: ByteArray? = null
    /**
     * Last style given to setStyle. While it is null, adjustImg shows the bitmap but adds no
     * alignment rules.
     */
    private var imageStyle: Long? = null


    init {
        imageView = view as ImageView
        addViewToParent()
        // A long press reaches the parent as an ENTER key release, so holding the picture acts
        // like pressing ENTER in the window.
        imageView.setOnLongClickListener {
            parent.onKeyEntered(KeyEvent.KEYCODE_ENTER, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
            true
        }

        // some images may steal focus, but we don't want them to do so.
        imageView.isFocusableInTouchMode = false
        imageView.isFocusable = false
        imageView.isClickable = false
        imageView.isEnabled = false
        imageView.setOnClickListener {
            instance?.fixFocus(it)
        }
    }

    /**
     * Sets full-size params only when none exist yet, so params from an earlier call keep their
     * margin and rules.
     */
    private fun initializeLayoutParams() {
        if (imageView.layoutParams != null)
            return

        imageView.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        )
    }

    override
    fun onMessage(message: Message?, context: Context): Reply?
    {
        when (message?.message) {
            MessageTypes.HHTM_SETPICTURE -> {
                if (message.data != null) {
                    initializeLayoutParams()
                    setImage(message.data!!)
                    adjustImg()
                }
            }
            MessageTypes.HHTM_SETRECTANGLE -> {
                if (message.data != null) {
                    // Bytes 2 and 3 of the data are joined by bytesToInteger into the new top
                    // margin. After relayout, the parent is told the child's size changed.
                    val y: Int = message.bytesToInteger(message.data!!.get(2), message.data!!.get(3))
                    initializeLayoutParams()
                    (imageView.layoutParams as ViewGroup.MarginLayoutParams).topMargin = y
                    imageView.requestLayout()
                    parent.onChangeChildSize(imageView)
                } else {
                    return super.onMessage(message, context)
                }
            }
            else -> {
                return super.onMessage(message, context)
            }
        }
        return null
    }

    override
    fun setStyle(style: Long) {
        imageStyle = style
        resetImageBitmap()

        super.setStyle(style)
    }

    private
    fun resetImageBitmap() {
        imageView.setImageDrawable(null)
        if (bmp != null)
            bmp = null
    }

    private fun setImage(data: ByteArray) {
        resetImageBitmap()
        imgData = data
    }

    /**
     * Returns the cached bitmap if there is one. Otherwise it decodes imgData after skipping its
     * first 4 bytes, and if that gives null, after skipping 8 bytes. For 100 data bytes, the tries
     * read bytes 4..99 and then 8..99. An exception is only logged, and bmp then stays null.
     */
    private fun getImageBitmap() : Bitmap? {
        if (bmp != null)
            return bmp

        imgData?.apply {
            try {
                bmp = BitmapFactory.decodeByteArray(imgData, Int.SIZE_BYTES, size-Int.SIZE_BYTES)
                if (bmp == null)
                    bmp = BitmapFactory.decodeByteArray(imgData, 2*Int.SIZE_BYTES, size-2*Int.SIZE_BYTES)
            } catch (e: Exception) {
                Logger.log("Failed to decode image, probably received empty bytes")
            }
        }

        return bmp
    }


    private fun adjustImg() {
        bmp = getImageBitmap()
        imageView.setImageBitmap(bmp)
        if (bmp != null && imageStyle != null) {
            // The rules of an earlier style go first.
            listOf(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.CENTER_VERTICAL, RelativeLayout.ALIGN_PARENT_BOTTOM)
                .forEach { (imageView.layoutParams as RelativeLayout.LayoutParams).removeRule(it) }
            // Center wins over right when both bits are set. With neither bit, no horizontal rule
            // is added and the image sits at the left.
            if ((imageStyle!! and Styles.HHTS_STATIC_CENTER.code) != 0L) (imageView.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_HORIZONTAL)
            else if ((imageStyle!! and Styles.HHTS_STATIC_RIGHT.code) != 0L) (imageView.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_RIGHT)

            // Vertical placement is checked separately: middle wins over bottom, and with neither
            // bit the image stays at the top.
            if ((imageStyle!! and Styles.HHTS_STATIC_MIDDLE.code) != 0L) (imageView.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_VERTICAL)
            else if ((imageStyle!! and Styles.HHTS_STATIC_BOTTOM.code) != 0L) (imageView.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        }
    }
}
