/*
 * Collects the app's compile-time constants: default settings, status and message texts, socket
 * port and timeouts, preference keys, SOAP method and parameter names, broadcast and scanner
 * command strings, RFID commands, request codes and storage paths. Each const val is inlined where
 * it is used, so a change only takes effect in code compiled after it. Every value is a plain
 * literal and none is built from another. Values that repeat or nest, such as shared SOAP
 * parameter names and file paths, must therefore be edited together.
 */
package lt.zennenex.hhtview

//ASSISTANT
internal const val DEFAULT_WORKGROUP_NAME: String = "Default"
internal const val DEFAULT_SERVER_ADDRESS: String = ""
internal const val DEFAULT_UPDATE_ADDRESS: String = ""
internal const val DEFAULT_UPDATE_USER: String = ""
internal const val DEFAULT_UPDATE_PASSWORD: String = ""
internal const val DEFAULT_UPDATE_NAMESPACE: String = ""

/**
 * Each check key's value equals its own name, so the three stay distinct as long as the names do.
 */
internal const val CHECK_UPDATE: String = "CHECK_UPDATE"
internal const val CHECK_LICENSE: String = "CHECK_LICENSE"
internal const val CHECK_CONFIG: String = "CHECK_CONFIG"

/**
 * These HHT_STATUS_ texts are public, unlike the internal status texts further down, so code
 * outside this module can show them.
 */
const val HHT_STATUS_REFRESHING = "Refreshing..."
const val HHT_STATUS_SAVING_CFG = "Saving config..."
const val HHT_STATUS_UPDATING_CFG = "Updating config..."
const val HHT_STATUS_DOWNLOADING_CFG = "Downloading config..."
const val HHT_STATUS_SAVING_UPDATE = "Saving update..."
const val HHT_STATUS_DOWNLOADING_UPDATE = "Downloading update..."
const val HHT_STATUS_UPLOADING_PHOTO = "Uploading photo..."
const val HHT_STATUS_UPLOADING_LOGS = "Uploading logs..."

//HHT RUNNER
internal const val HHT_PORT: Int = 660
internal const val HHT_TIMEOUT: Int = 5000
internal const val HHT_SOCKET_TIMEOUT: Int = 30000
/**
 * The action timeout is twice the plain socket timeout (60000 against 30000) and twelve times
 * HHT_TIMEOUT.
 */
internal const val HHT_SOCKET_TIMEOUT_ACTION: Int = 60000

const val RESTART_SOCKETS = "Do you want to reconnect."

internal const val HHT_STATUS_CHECKING_UPDATE = "Checking for updates..."
internal const val HHT_STATUS_CHECKING_OF_LICENCE = "Checking licence..."
internal const val HHT_STATUS_CONNECTING = "Connecting..."
internal const val HHT_STATUS_WAITING_RESPONSE = "Waiting for server..."
internal const val HHT_STATUS_WAITING_FOR_FEEDBACK = "Waiting for user response..."

//Preferences
const val WORK_GROUP_PREFERENCES: String = "WORK_GROUP"
/**
 * The stored key is LAST_UPDATE, not the constant's name, so search by that value when tracing
 * saved preferences.
 */
internal const val PREFERENCE_LAST_DATE = "LAST_UPDATE"
const val VISION_PREFERENCES: String = "VisionAppPref"

/**
 * Because this Boolean is inlined at each use, switching it off means rebuilding every caller.
 */
const val AUTO_UPDATE: Boolean = true

//SOAP CALLS
public const val UPGRADE_SOAP_VERSION_TESTING: String = "ITESTING-NUMBER-IN"
public const val UPGRADE_SOAP_VERSION_PARAM_NAME: String = "IVERSION-VARCHAR2-IN"
public const val UPGRADE_SOAP_ACTION_NAME: String = ""

public const val UPGRADE_SOAP_METHOD_NAME_FOR_STABLE: String = "GETANDROIDWORKINGVERSIONInput"
public const val UPGRADE_SOAP_METHOD_NAME: String = "GETANDROIDVERSIONInput"
public const val UPGRADE_SOAP_OUT_PARAM_NAME: String = "OAPK-XMLTYPE-OUT"

public const val CONFIG_SOAP_MASK_PARAM_NAME: String = "IMASK-VARCHAR2-IN"
public const val CONFIG_SOAP_ACTION_NAME: String = ""

public const val CONFIG_SOAP_METHOD_NAME: String = "GETANDROIDCONFIGInput"
public const val CONFIG_SOAP_OUT_PARAM_NAME: String = "OCONFIG-VARCHAR2-OUT"

//POSTLOG
public const val LOGS_SOAP_METHOD_NAME: String = "POSTLOGInput"
public const val LOGS_SOAP_ACTION_NAME: String = ""
public const val LOGS_SOAP_LOG_PARAM_NAME: String = "ILOG-CLOB-IN"

//SOAP COMMON PARAMETERS
public const val CONFIG_SOAP_ANDROID_ID_PARAM_NAME: String = "IANDROIDID-VARCHAR2-IN"
public const val CONFIG_SOAP_SERIAL_NO_PARAM_NAME: String = "ISERIALNO-VARCHAR2-IN"
public const val CONFIG_SOAP_MAC_ADDRESS_PARAM_NAME: String = "IMACADDRESS-VARCHAR2-IN"
public const val CONFIG_SOAP_DEVICE_PARAM_NAME: String = "IDEVICE-VARCHAR2-IN"
public const val LICENCE_SOAP_SDK_VERSION_PARAM_NAME: String = "ISDKVERSION-NUMBER-IN"

/**
 * Although both carry the CONFIG_SOAP prefix, ODATE is an OUT value from the reply, while
 * ILASTDATE goes into the request.
 */
public const val CONFIG_SOAP_DATE_PARAM_NAME: String = "ODATE-TIMESTAMP-OUT"
public const val CONFIG_SOAP_LAST_UPDATE_PARAM_NAME: String = "ILASTDATE-TIMESTAMP-IN"

//SOAP PARAMETERS FOR ANDROID
public const val LICENCE_SOAP_ACTION_NAME: String = ""
public const val LICENCE_SOAP_ANDROID_ID_PARAM_NAME: String = "IANDROIDID-VARCHAR2-IN"
public const val LICENCE_SOAP_SERIAL_NO_PARAM_NAME: String = "ISERIALNO-VARCHAR2-IN"
public const val LICENCE_SOAP_MAC_ADDRESS_PARAM_NAME: String = "IMACADDRESS-VARCHAR2-IN"
public const val LICENCE_SOAP_DEVICE_PARAM_NAME: String = "IDEVICE-VARCHAR2-IN"

const val LICENCE_SOAP_METHOD_NAME: String = "GETANDROIDLICENCEInput"
public const val LICENCE_SOAP_OUT_PARAM_NAME: String = "OLICENCE-VARCHAR2-OUT"

public const val LOGS_SOAP_ANDROID_ID_PARAM_NAME: String = "IANDROIDID-VARCHAR2-IN"
public const val LOGS_SOAP_SERIAL_NO_PARAM_NAME: String = "ISERIALNO-VARCHAR2-IN"
public const val LOGS_SOAP_MAC_ADDRESS_PARAM_NAME: String = "IMACADDRESS-VARCHAR2-IN"
public const val LOGS_SOAP_DEVICE_PARAM_NAME: String = "IDEVICE-VARCHAR2-IN"

//RECEIVERS HANDLE
public const val RECEIVER_MSG_OBJECT: String = "MESSAGE_OBJECT"
public const val RECEIVER_DATA: String = "DATA"

public const val RECEIVER_RESTART_SERVER: String = "RESTART_SERVER"
public const val RECEIVER_NO_SERVERS: String = "NO_SERVERS_FOUND"

public const val RECEIVER_SEND_REPLY: String = "SEND_REPLY_TO_SERVER"
public const val RECEIVER_RESOLVE_MESSAGE_TYPE: String = "RESOLVE_MESSAGE_FROM_SERVER"

public const val RECEIVER_APP_READY: String = "RECEIVER_APP_READY"

public const val RECEIVER_SEND_CLOSE: String = "CLOSE_COMMANDER"

// Below API 33 the app's own receivers take only broadcasts sent with this signature permission
public const val RECEIVER_PERMISSION: String = "lt.zennenex.hhtview.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION"

/**
 * Command strings must not share a value, or a comparison on the received string cannot tell the
 * commands apart.
 */
public const val SCANNER_ENABLE: String = "ENABLE_PLUGIN"
public const val SCANNER_DISABLE: String = "DISABLE_PLUGIN"
public const val SCANNER_RESUME: String = "RESUME_PLUGIN"
public const val SCANNER_SUSPEND: String = "SUSPEND_PLUGIN"
public const val REQUIRED_BACK_BUTTON: String = "REQUIRED_BACK_BUTTON"
public const val CAMERA_ENABLE: String = "CAMERA_ENABLE"
public const val CAMERA_DISABLE: String = "CAMERA_DISABLE"
public const val UPLOAD_LOGS: String = "UPLOAD_LOGS"

public const val RFID_SCANNER_ENABLE: String = "RFID_SCANNER_ENABLE"
public const val RFID_SCANNER_DISABLE: String = "RFID_SCANNER_DISABLE"

/**
 * Source tags are lowercase, unlike the command strings above, so a case-sensitive comparison
 * needs exactly these forms.
 */
public const val SCANNER_SOURCE_DEFAULT: String = "default"
public const val SCANNER_SOURCE_RFID: String = "rfid"

/**
 * SCANNER_SCAN starts with the app's package name, in the same form as RECEIVER_PERMISSION and
 * FILE_PROVIDER.
 */
public const val SCANNER_SCAN: String = "lt.zennenex.hhtview.scan"

/**
 * FALT, FCONTROL and FSHIFT are each one distinct bit (0x10, 0x08, 0x04), so they combine with or
 * and are tested with and; for example, FALT or FSHIFT gives 0x14.
 */
const val FALT: Int = 0x0010
const val FCONTROL: Int = 0x0008
const val FSHIFT: Int = 0x0004

const val SS_LEFTNOWORDWRAP = 0x000CL
/**
 * WM_KEYDOWN equals WM_KEYFIRST and WM_SYSKEYDOWN lies between WM_KEYFIRST and WM_KEYLAST, so a
 * range check on those bounds accepts both.
 */
const val WM_KEYFIRST = 0x0100
const val WM_KEYLAST = 0x0108
const val WM_KEYDOWN = 0x0100
const val WM_SYSKEYDOWN = 0x0104
/**
 * Equals Short.MAX_VALUE, but is held as a Long.
 */
const val SHORT_MAX = 32767L

const val COLOR_BLACK = -16777216
const val COLOR_GREY_HHT = -4144960
const val COLOR_WHITE = -1

/**
 * Every ZEBRA_ key starts with the DATAWEDGE_PACKAGE text; these names belong to that package
 * rather than to this app.
 */
const val DATAWEDGE_PACKAGE = "com.symbol.datawedge"
const val ZEBRA_SCANNER_ACTION = "com.symbol.datawedge.api.ACTION"
const val ZEBRA_SCANNER_DATA = "com.symbol.datawedge.data_string"
const val ZEBRA_SCANNER_LABEL_TYPE = "com.symbol.datawedge.label_type"
const val ZEBRA_SCANNER_SOURCE = "com.symbol.datawedge.source"

/**
 * The THOR entry holds a short code rather than a company name, unlike the other two.
 */
public const val SCANNER_MANUFACTURER_HONEYWELL: String = "Honeywell"
public const val SCANNER_MANUFACTURER_HONEYWELL_THOR: String = "VM1A"
public const val SCANNER_MANUFACTURER_ZEBRA: String = "Zebra Technologies"

const val RFID_LIST: String = "list"
const val RFID_CLOSE: String = "close"
const val RFID_STOP: String = "stop"
const val RFID_OPEN: String = "open"
const val RFID_INVENTORY: String = "inventory"
const val RFID_SET_POWER: String = "set config antenna * transmit_power"
/**
 * This reply starts with the RFID_OK text, so any prefix test against RFID_OK also accepts it.
 */
const val RFID_SET_PLATFORM: String = "OK 0 Platform 1 RFID"
const val RFID_OK: String = "OK"
const val RFID_CONTROLLER_PREFIX: String = "1"

/**
 * The four request codes 101 to 104 all differ; a new code must not reuse one of them, or results
 * cannot be told apart.
 */
public const val ACTIVITY_RESULT_UPGRADE: Int = 104
public const val CAMERA_REQUEST_CODE: Int = 102
public const val RECORD_REQUEST_CODE: Int = 101

public const val BATTERY_OPTIMIZATION_REQUEST_CODE: Int = 103
public const val PHOTO_URI_NAME: String = "photo-uri"
public const val TEMP_PHOTO_NAME: String = "IMG_CAPTURE.jpg"

public const val MSG_PERMISSIONS_UPDATED: String =
    "Permissions updated. Please re-run the Equinox HHTView app."
public const val MSG_CFG_UPDATED: String = "Configuration updated. Please re-run the Equinox HHTView app."
public const val MSG_UPDATE_CANCELED: String =
    "User canceled update. Please update the application."
public const val MSG_SETTINGS_FAILED_UPDATE: String = "Latest version already."
public const val MSG_SETTINGS_FAILED_CFG_UPDATE: String = "Latest configuration already."
public const val MSG_SETTINGS_UPDATE_CANCELED: String = "Failed to update. User canceled."
public const val MSG_FAILED_TO_UPDATE: String = "Failed to update."

public const val MSG_FAILED_TO_UPLOAD_LOG: String = "Failed to upload log."
public const val MSG_LICENCE_REFUSED: String = "No valid licence for this device."

public const val NO_WORKGROUP_SET: String = "No workgroup set in config."
public const val NO_SERVERS_FOUND: String = "No HHT servers found."

public const val ENTER_PASSWORD_MESSAGE: String = "Enter your password"
public const val INVALID_PASSWORD_MESSAGE: String = "Invalid password"
public const val HHT_WORKGROUP: String = "VISION7"
public const val HHT_F2_BUTTON_ID: Long = 15360L

const val FILE_PROVIDER: String = "lt.zennenex.hhtview.provider"
/**
 * Paths are written out in full: PATH_OF_LOGS and both installer paths repeat ROOT_LOCATION, and
 * the APK path repeats LOCATION_OF_INSTALLER. Changing the root means editing each of them.
 */
public const val ROOT_LOCATION: String = "HHTview/"
public const val PATH_OF_LOGS: String = "HHTview/Logs/"
public const val LOCATION_OF_INSTALLER: String = "HHTview/Apk/Versions/"
public const val LOCATION_OF_INSTALLER_APK: String = "HHTview/Apk/Versions/app.apk"
public const val LOCATION_OF_SETTINGS: String = "HHTview/config.json"

/**
 * This is only the last folder name of PATH_OF_LOGS, with no root and no trailing slash, so it
 * must be joined to a base folder.
 */
const val LOCATION_OF_LOGS: String = "Logs"
public const val ADMIN_PASSWORD: String = "<ADMIN_PASSWORD>"

public const val BASE_FONT: Float = 18.0F
public const val FONT_SIZE: Float = 24.0F
public const val PROCESS_TERMINATED: String = "Process terminated."
