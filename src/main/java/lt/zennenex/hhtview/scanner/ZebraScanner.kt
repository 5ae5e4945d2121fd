/*
 * Drives the scanner service on Zebra devices only through broadcasts sent with the action
 * ZEBRA_SCANNER_ACTION. setProfile sets up the HHTView profile: it binds the profile to this
 * package, sends scans out as intents with action SCANNER_SCAN, and enables the listed decoders.
 * setRFIDScanner edits that same profile by name in UPDATE mode to switch between barcode and RFID
 * input. setScanner passes an action string to the scanner input plugin. getResult reads the
 * source, data and label type extras from a delivered scan intent.
 */
package lt.zennenex.hhtview.scanner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import lt.zennenex.hhtview.SCANNER_SCAN
import lt.zennenex.hhtview.Utils.SettingsManager
import lt.zennenex.hhtview.ZEBRA_SCANNER_ACTION
import lt.zennenex.hhtview.ZEBRA_SCANNER_DATA
import lt.zennenex.hhtview.ZEBRA_SCANNER_LABEL_TYPE
import lt.zennenex.hhtview.ZEBRA_SCANNER_SOURCE
import lt.zennenex.hhtview.core.EQApplication
import lt.zennenex.hhtview.models.settings.Device

class ZebraScanner : IScanner {

    override fun setProfile(context: Context) {
        val profileConfig = Bundle()
        profileConfig.putString("PROFILE_NAME", "HHTView")
        profileConfig.putString("PROFILE_ENABLED", "true")
        // setRFIDScanner looks the profile up by this same name; CREATE_IF_NOT_EXIST creates the
        // profile when it is absent.
        profileConfig.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST")
        val barcodeConfig = Bundle()
        barcodeConfig.putString("PACKAGE_NAME", context.packageName)
        // The wildcard activity list ties the profile to every activity of this package.
        barcodeConfig.putStringArray("ACTIVITY_LIST", arrayOf("*"))
        profileConfig.putParcelableArray("APP_LIST", arrayOf<Parcelable>(barcodeConfig))
        val intentsPlugin = Bundle()
        intentsPlugin.putString("PLUGIN_NAME", "INTENT")
        val paramListIntent = Bundle()
        // The intent plugin sends each scan as an intent with action SCANNER_SCAN in the default
        // category; delivery mode and category are passed through as given.
        paramListIntent.putString("intent_output_enabled", "true")
        paramListIntent.putString("intent_action", SCANNER_SCAN)
        paramListIntent.putString("intent_category", Intent.CATEGORY_DEFAULT)
        paramListIntent.putString("intent_delivery", "2")
        intentsPlugin.putBundle("PARAM_LIST", paramListIntent)
        val keystrokePlugin = Bundle()
        keystrokePlugin.putString("PLUGIN_NAME", "KEYSTROKE")
        val paramListKeystroke = Bundle()
        // Keystroke output is switched off, so decoded data arrives only through the intent
        // plugin.
        paramListKeystroke.putString("keystroke_output_enabled", "false")
        keystrokePlugin.putBundle("PARAM_LIST", paramListKeystroke)
        // Each name in this list is set to true in the barcode plugin parameters below.
        val decoders = listOf(
            "decoder_code11",
            "decoder_code128",
            "decoder_code39",
            "decoder_dotcode",
            "decoder_ean13",
            "decoder_ean8",
            "decoder_korean_3of5",
            "decoder_chinese_2of5",
            "decoder_d2of5",
            "decoder_trioptic39",
            "decoder_code93",
            "decoder_msi",
            "decoder_codabar",
            "decoder_upce0",
            "decoder_upce1",
            "decoder_upca",
            "decoder_us4state",
            "decoder_us4state_fics",
            "decoder_tlc39",
            "decoder_mailmark",
            "decoder_hanxin",
            "decoder_signature",
            "decoder_webcode",
            "decoder_matrix_2of5",
            "decoder_i2of5",
            "decoder_gs1_databar",
            "decoder_gs1_databar_lim",
            "decoder_datamatrix",
            "decoder_qrcode",
            "decoder_grid_matrix",
            "decoder_gs1_datamatrix",
            "decoder_gs1_qrcode",
            "decoder_pdf417",
            "decoder_composite_c",
            "decoder_microqr",
            "decoder_aztec",
            "decoder_maxicode",
            "decoder_micropdf",
            "decoder_micr_e13b",
            "decoder_us_currency",
            "decoder_uspostnet",
            "decoder_usplanet",
            "decoder_australian_postal",
            "decoder_uk_postal",
            "decoder_japanese_postal",
            "decoder_canadian_postal",
            "decoder_dutch_postal",
            "decoder_finnish_postal_4s",
            "decoder_ocr_a",
            "decoder_ocr_b"
        )
        val enableScannerPlugin = Bundle()
        enableScannerPlugin.putString("PLUGIN_NAME", "BARCODE")
        val paramListEnableScanner = Bundle()
        paramListEnableScanner.putString("auto_switch_to_default_on_event", "3")
        paramListEnableScanner.putString("scanner_input_enabled", "true")
        paramListEnableScanner.putString("scanner_selection", "auto")
        paramListEnableScanner.putString("configure_all_scanners", "true")
        val device: Device? = SettingsManager.getSettings().device
        // The picklist value comes from the stored Device settings; a null device or a null
        // picklist makes the !! throw NullPointerException.
        if (device?.picklist!!) {
            paramListEnableScanner.putString("picklist", "1")
        } else {
            paramListEnableScanner.putString("picklist", "0")
        }
        for (decoder in decoders) {
            paramListEnableScanner.putString(decoder, "true")
        }
        // decoder_composite_ab is not in the list, so it is written as false separately after the
        // loop.
        paramListEnableScanner.putString("decoder_composite_ab", "false")
        enableScannerPlugin.putBundle("PARAM_LIST", paramListEnableScanner)
        // All three plugins go into one PLUGIN_CONFIG list, so a single SET_CONFIG broadcast sets
        // intent, keystroke and barcode output together.
        val pluginList = ArrayList<Bundle>()
        pluginList.add(intentsPlugin)
        pluginList.add(keystrokePlugin)
        pluginList.add(enableScannerPlugin)
        profileConfig.putParcelableArrayList("PLUGIN_CONFIG", pluginList)
        val intent = Intent()
        intent.action = ZEBRA_SCANNER_ACTION
        intent.putExtra("com.symbol.datawedge.api.SET_CONFIG", profileConfig)
        context.sendBroadcast(intent)
    }

    /**
     * The action string is passed on unchanged as the SCANNER_INPUT_PLUGIN value; it is not
     * checked here.
     */
    override fun setScanner(context: Context, action: String) {
        val intent = Intent()
        intent.action = ZEBRA_SCANNER_ACTION
        intent.putExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN", action)
        context.sendBroadcast(intent)
    }

    /**
     * All three extras must be present; if any one is missing, the !! throws NullPointerException
     * before a result is built.
     */
    override fun getResult(intent: Intent): IScanner.ScanResult {
        val source = intent.getStringExtra(ZEBRA_SCANNER_SOURCE)!!
        val barcode = intent.getStringExtra(ZEBRA_SCANNER_DATA)!!
        val type = intent.getStringExtra(ZEBRA_SCANNER_LABEL_TYPE)!!

        return ZebraScanResult(source, barcode, type)
    }

    override fun setRFIDScanner(context: Context, enable: Boolean) {
        val profileConfig = Bundle()
        profileConfig.putString("PROFILE_NAME", "HHTView")
        // UPDATE mode, with RESET_CONFIG false at profile level, changes the existing HHTView
        // profile rather than rebuilding it.
        profileConfig.putString("RESET_CONFIG", "false")
        profileConfig.putString("CONFIG_MODE", "UPDATE")

        val rfidConfig = Bundle()
        // Barcode input below is always set to the opposite of RFID input, so enable true gives
        // RFID only and false gives barcode only.
        if (enable) {
            rfidConfig.putString("rfid_input_enabled", "true")
        } else {
            rfidConfig.putString("rfid_input_enabled", "false")
        }
        rfidConfig.putString("rfid_beeper_enable", "true")
        rfidConfig.putString("rfid_led_enable", "true")
        // Transmit power is read from EQApplication when the bundle is built, so a changed
        // rfidScannerPower takes effect only on the next call.
        rfidConfig.putString(
            "rfid_antenna_transmit_power",
            EQApplication.rfidScannerPower.toString()
        )
        rfidConfig.putString("rfid_memory_bank", "0")
        rfidConfig.putString("rfid_session", "1")
        rfidConfig.putString("rfid_trigger_mode", "0")
        rfidConfig.putString("rfid_filter_duplicate_tags", "true")
        rfidConfig.putString("rfid_hardware_trigger_enabled", "true")
        rfidConfig.putString("rfid_key_mapping", "1")
        rfidConfig.putString("rfid_tag_read_duration", "100")
        rfidConfig.putString("rfid_dynamic_power_mode", "true")
        val rfidPlugin = Bundle()
        rfidPlugin.putString("PLUGIN_NAME", "RFID")
        // The RFID plugin is sent with RESET_CONFIG true and the barcode plugin with false.
        rfidPlugin.putString("RESET_CONFIG", "true")
        rfidPlugin.putBundle("PARAM_LIST", rfidConfig)

        val barcodeConfig = Bundle()
        if (enable) {
            barcodeConfig.putString("scanner_input_enabled", "false")
        } else {
            barcodeConfig.putString("scanner_input_enabled", "true")
        }
        // Only scanner_input_enabled is sent for the barcode plugin, so the decoder list from
        // setProfile is not repeated here.
        val barcodePlugin = Bundle()
        barcodePlugin.putString("PLUGIN_NAME", "BARCODE")
        barcodePlugin.putString("RESET_CONFIG", "false")
        barcodePlugin.putBundle("PARAM_LIST", barcodeConfig)

        // Both plugins travel in one PLUGIN_CONFIG list, so switching input takes a single
        // SET_CONFIG broadcast.
        val pluginList = ArrayList<Bundle>()
        pluginList.add(barcodePlugin)
        pluginList.add(rfidPlugin)
        profileConfig.putParcelableArrayList("PLUGIN_CONFIG", pluginList)
        val intent = Intent()
        intent.action = ZEBRA_SCANNER_ACTION
        intent.putExtra("com.symbol.datawedge.api.SET_CONFIG", profileConfig)
        context.sendBroadcast(intent)
    }
}
