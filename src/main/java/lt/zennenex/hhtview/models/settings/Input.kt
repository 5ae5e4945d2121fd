/*
 * Active and inactive input background values, kept as raw strings read from hyphenated JSON keys.
 */
package lt.zennenex.hhtview.models.settings

import com.google.gson.annotations.SerializedName

class Input (
    @SerializedName("active-background")
    var activeBackground: String?,

    @SerializedName("inactive-background")
    var inactiveBackground: String?
)
