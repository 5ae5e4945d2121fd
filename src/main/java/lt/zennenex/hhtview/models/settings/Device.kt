/*
 * Per-device settings read by Gson; SerializedName maps hyphenated JSON keys, and an absent key
 * leaves its field null.
 */
package lt.zennenex.hhtview.models.settings

import com.google.gson.annotations.SerializedName

open class Device (

    var keyboard: Keyboard?,
    var screen: Screen?,
    var logging: Boolean?,
    var font: Font?,

    @SerializedName("slow-wifi")
    var slowWifi: Boolean?,

    @SerializedName("picklist")
    var picklist: Boolean?,


    var input: Input?
)
