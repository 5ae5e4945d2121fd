/*
 * Root settings model holding the workgroup list and device options, plus which workgroup is
 * currently active. A workgroup is selected only in setActiveConfig, which is called directly or
 * by hasNotActiveWorkGroup when exactly one workgroup exists. Each selection clears
 * EQApplication.bestServer and hands this object to EQApplication.SetHHTView.
 */
package lt.zennenex.hhtview.models.settings

import com.google.gson.annotations.SerializedName

import lt.zennenex.hhtview.core.EQApplication

class Settings(workGroups: List<WorkGroup>?,

               @SerializedName("admin-password")
               var password: String,

               @SerializedName("auto-update")
               var autoUpdate: Boolean,
               var device: Device?,

               @SerializedName("without-internal-scanner")
               var withoutInternalScanner: List<String>?
                ) {
    @SerializedName("workgroups")
    private var allWorkGroups: List<WorkGroup>? = workGroups
    private var activeWorkGroup: WorkGroup? = null


    /**
     * With nothing selected, a single workgroup is picked automatically and false is returned; a
     * null, empty or multi-entry list returns true.
     */
    fun hasNotActiveWorkGroup(): Boolean {
        if (this.activeWorkGroup == null) {
            if (allWorkGroups == null) return true
            if (allWorkGroups!!.size == 1) {
                setActiveConfig(0)
                return false
            }
            return true
        }
        return false
    }

    fun setActiveConfig(position: Int) {
        this.activeWorkGroup = this.allWorkGroups?.get(position)
        EQApplication.bestServer = null
        EQApplication.SetHHTView(this)
    }

    /**
     * Precondition: a workgroup must already be selected, because the cast throws when
     * activeWorkGroup is null.
     */
    fun getActiveConfig(): WorkGroup {
        return this.activeWorkGroup as WorkGroup
    }

    val isNullOrEmpty: Boolean
        get() = this.activeWorkGroup == null || getActiveConfig().workGroup.isNullOrEmpty()

    fun uppercaseWorkGroup() {
        if(this.allWorkGroups != null)
        for(g in this.allWorkGroups!!)
            g.workGroup = g.workGroup?.toUpperCase()
    }

    fun getWorkGroups(): Array<String> =
        Array(allWorkGroups?.size?:0) {allWorkGroups!![it].name as String}

    fun isMultipleWorkGroups(): Boolean = (allWorkGroups?.size?:0) > 1
}
