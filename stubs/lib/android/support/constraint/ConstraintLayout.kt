// Stand-in for the constraint library's ConstraintLayout, which the app uses only as a plain
// container: children sit at the top left and are placed by their own x and y.
package android.support.constraint

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

open class ConstraintLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs)
