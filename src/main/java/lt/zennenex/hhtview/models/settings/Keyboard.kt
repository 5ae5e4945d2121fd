/*
 * Two keyboard flags read from hyphenated JSON keys; unlike most settings, they are non-nullable
 * Booleans.
 */
package lt.zennenex.hhtview.models.settings

import com.google.gson.annotations.SerializedName

class Keyboard (

    @SerializedName("enable-soft-keyboard")
    var isEnabledSoftKeyboard: Boolean,

    @SerializedName("auto-show-non-scannable")
    var autoShowNonScannable: Boolean
)
