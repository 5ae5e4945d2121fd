/*
 * Loads the app's Settings once per process and caches them. On first use, getSettings parses the
 * config file as JSON, or builds defaults when the file is missing or empty. Parsed settings then
 * pass through fixSettings, which upper-cases the work group and fills each missing or invalid
 * device field with a default, so later code can dereference those fields without null checks. The
 * parser maps each property to a lowercase JSON key.
 */
package lt.zennenex.hhtview.Utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import lt.zennenex.hhtview.AUTO_UPDATE
import lt.zennenex.hhtview.DEFAULT_SERVER_ADDRESS
import lt.zennenex.hhtview.DEFAULT_UPDATE_ADDRESS
import lt.zennenex.hhtview.DEFAULT_UPDATE_NAMESPACE
import lt.zennenex.hhtview.DEFAULT_UPDATE_PASSWORD
import lt.zennenex.hhtview.DEFAULT_UPDATE_USER
import lt.zennenex.hhtview.DEFAULT_WORKGROUP_NAME
import lt.zennenex.hhtview.FONT_SIZE
import lt.zennenex.hhtview.HHT_WORKGROUP
import lt.zennenex.hhtview.LOCATION_OF_SETTINGS
import lt.zennenex.hhtview.models.settings.Device
import lt.zennenex.hhtview.models.settings.Font
import lt.zennenex.hhtview.models.settings.Keyboard
import lt.zennenex.hhtview.models.settings.Screen
import lt.zennenex.hhtview.models.settings.Settings
import lt.zennenex.hhtview.models.settings.UpgradeConfig
import lt.zennenex.hhtview.models.settings.WorkGroup

class SettingsManager {
    companion object {
        private var cachedSettings: Settings? = null

        /**
         * The first result stays cached for the life of the process, so later edits to the config
         * file are not seen.
         */
        fun getSettings(): Settings {
            if (cachedSettings == null) {
                cachedSettings = this.createSettings()
            }

            return cachedSettings!!
        }

        private fun createSettings(): Settings {
            val configFile = getConfigFile()

            if (configFile.exists()) {
                // An empty file holds no settings, the same as no file.
                val config = getContent(configFile) ?: return createDefaultSettings()

                // fixSettings mutates the parsed object in place before it is returned and cached.
                fixSettings(config)

                return config
            }

            return createDefaultSettings()
        }

        private fun fixSettings(value: Settings) {
            value.uppercaseWorkGroup()

            // A missing device block is replaced by the same defaults a fresh install gets, and
            // the checks below then leave it unchanged.
            if (value.device == null) {
                value.device = createDefaultDeviceSettings()
            }

            if (value.device!!.logging == null) {
                value.device!!.logging = false
            }

            if (value.device!!.font == null) {
                value.device!!.font = Font(FONT_SIZE)
            }

            // A font object present in the JSON without a size still ends up with FONT_SIZE.
            if (value.device!!.font!!.size == null) {
                value.device!!.font!!.size = FONT_SIZE
            }

            // A missing screen block gets the same values as the default device's screen.
            if (value.device!!.screen == null) {
                value.device!!.screen = Screen(false, false, false, null, 0)
            }

            if (value.device!!.slowWifi == null) {
                value.device!!.slowWifi = false
            }

            if (value.device!!.picklist == null) {
                value.device!!.picklist = false
            }

            // Negative margins are clamped to 0. A stored -20 becomes 0, while 35 is kept.
            if (value.device!!.screen!!.bottomMargin == null || value.device!!.screen!!.bottomMargin!! < 0) {
                value.device!!.screen!!.bottomMargin = 0
            }

            // An absent list becomes empty, so callers can iterate it without a null check.
            if (value.withoutInternalScanner == null) {
                value.withoutInternalScanner = listOf()
            }
        }

        /**
         * Used when no config file exists or it is empty; this result goes through no fixSettings
         * pass.
         */
        fun createDefaultSettings(): Settings {
            val adminPassword = "H4CK_M3"

            val upgrade = UpgradeConfig(DEFAULT_UPDATE_ADDRESS, DEFAULT_UPDATE_NAMESPACE,
                DEFAULT_UPDATE_USER, DEFAULT_UPDATE_PASSWORD)

            val deviceSettings = createDefaultDeviceSettings()

            val workGroup = WorkGroup(DEFAULT_WORKGROUP_NAME, HHT_WORKGROUP, DEFAULT_SERVER_ADDRESS, upgrade)

            return Settings(listOf(workGroup), adminPassword, AUTO_UPDATE, deviceSettings, listOf())
        }

        /**
         * Both default paths share this device block, which keeps fresh and repaired settings in
         * step.
         */
        private fun createDefaultDeviceSettings(): Device {
            val keyboard = Keyboard(false, false)
            val screen = Screen(false, false, false, null, 0)
            val font = Font(FONT_SIZE)

            return Device(keyboard, screen, false, font, false, false, null)
        }

        private fun getContent(file: File): Settings? {
            val parser = getParser()
            // FileManager only supplies the text; the JSON mapping is done by the parser.
            val content = FileManager.getContent(file)

            // Gson returns null for empty content.
            return parser.fromJson(content, Settings::class.java)
        }

        private fun getParser(): Gson {
            // Every JSON key must be lowercase to match. A property named bottomMargin is read
            // from the key bottommargin, so a camelCase key in the file is ignored and the
            // property is left at its unset value.
            return GsonBuilder()
                .setFieldNamingStrategy { field -> field.name.toLowerCase() }
                .create()
        }

        private fun getConfigFile(): File {
            return FileManager.getFile(LOCATION_OF_SETTINGS)
        }
    }
}
