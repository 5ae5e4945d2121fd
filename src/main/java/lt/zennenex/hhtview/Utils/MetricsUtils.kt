/*
 * Converts density-independent pixels to pixels with the application's display metrics, e.g. 10dp
 * at density 2.0 gives 20px.
 */
package lt.zennenex.hhtview.Utils

import android.util.TypedValue
import lt.zennenex.hhtview.core.EQApplication

class MetricsUtils {

    companion object {

        fun convertDpToPx(dp: Float): Float {
            val instance = EQApplication.instance
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                    instance.resources.displayMetrics)
        }
    }
}
