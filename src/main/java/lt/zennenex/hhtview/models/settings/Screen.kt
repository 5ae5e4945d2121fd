/*
 * Screen display settings: three non-nullable Boolean flags plus an optional orientation string
 * and bottom margin, with hyphenated JSON keys mapped by SerializedName.
 */
package lt.zennenex.hhtview.models.settings

import com.google.gson.annotations.SerializedName

class Screen (

    @SerializedName("show-status-bar")
    var showStatusBar: Boolean,

    @SerializedName("show-navigation-bar")
    var showNavigationBar: Boolean,

    @SerializedName("enable-custom-navigation")
    var enableCustomNavigation: Boolean,

    var orientation: String?,

    @SerializedName("bottom-margin")
    var bottomMargin: Int?
)
