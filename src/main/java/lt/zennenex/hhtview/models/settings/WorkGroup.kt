/*
 * One selectable workgroup; Settings lists the name values and may uppercase the workGroup field.
 */
package lt.zennenex.hhtview.models.settings

import com.google.gson.annotations.SerializedName

class WorkGroup (
    var name: String?,

    var workGroup: String?,

    var server: String?,

    @SerializedName("upgrade-config")
    var upgradeConfig: UpgradeConfig
)
{ }
