/*
 * Covers the scanner paths. A DataWedge-style broadcast on a Zebra device reaches the server as a
 * text change, and Honeywell results decode through both scanner kinds that ScannerFactory picks.
 * RFID commands from the server are answered and switch the reader through DataWedge config
 * broadcasts, and a camera photo goes back to the server as JPEG. ShadowBuild sets the
 * manufacturer and model before device(), because ScannerFactory.createScanner() is called only
 * after device() has written the config.
 */
package lt.zennenex.hhtview.scanner

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import java.io.File
import lt.zennenex.hhtview.AppTestBase
import lt.zennenex.hhtview.RECORD_REQUEST_CODE
import lt.zennenex.hhtview.SCANNER_SCAN
import lt.zennenex.hhtview.core.EQApplication
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import stubs.HhtServer
import stubs.HhtServer.Msg

class ScanningTest : AppTestBase() {
    private val application get() = RuntimeEnvironment.getApplication()

    /**
     * Builds the broadcast the way DataWedge sends it: the SCANNER_SCAN action, the default
     * category, and the source, data and label-type extras.
     */
    private fun zebraScan(barcode: String, type: String) {
        val scan = Intent(SCANNER_SCAN).addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.symbol.datawedge.source", "scanner")
            .putExtra("com.symbol.datawedge.data_string", barcode)
            .putExtra("com.symbol.datawedge.label_type", type)
        application.sendBroadcast(scan)
    }

    @Test
    fun aZebraScanOfAnAllowedTypeReachesTheServer() {
        ShadowBuild.setManufacturer("Zebra Technologies")
        device()
        connectedApp()

        // The EAN-13 code reaches the server as one text change on field 102.
        zebraScan("5901234123457", "LABEL-TYPE-EAN13")
        waitFor("the scan") { received(HhtServer.TEXTCHANGED, 102).isNotEmpty() }
        val scanned = received(HhtServer.TEXTCHANGED, 102).single()
        assertEquals("5901234123457", scanned.text())
        assertEquals(17L, scanned.param)

        zebraScan("hello", "LABEL-TYPE-QRCODE")
        waitFor("the refusal") { toast() == "Scanned barcode type QRCODE not allowed" }
        // The count is still 1 because the QR scan is refused with a toast and nothing is sent.
        assertEquals(1, received(HhtServer.TEXTCHANGED).size)
    }

    @Test
    fun honeywellResultsMapThroughTheDecoders() {
        ShadowBuild.setManufacturer("Honeywell")
        ShadowBuild.setModel("CT60")
        // The model goes inside a JSON array, so it carries its own quotes; listing "ct60" makes
        // the factory return the BLE scanner, and the plain device() below gives the imager.
        device(withoutInternalScanner = "\"ct60\"")
        val ble = ScannerFactory.createScanner()
        assertTrue(ble is HoneywellBleScanner)
        // The BLE scanner reads the type letter from the first character of data, and the imager
        // reads it from a separate codeId extra; in both, "d" comes out as LABEL-TYPE-EAN13.
        val bleResult = ble.getResult(Intent().putExtra("data", "d5901234123457"))

        device()
        val imager = ScannerFactory.createScanner()
        assertTrue(imager is HoneywellImagerScanner)
        val imagerResult = imager.getResult(Intent().putExtra("data", "5901234123457").putExtra("codeId", "d"))

        for (result in listOf(bleResult, imagerResult)) {
            assertEquals("5901234123457", result.barcode)
            assertEquals("LABEL-TYPE-EAN13", result.type)
        }
        // setProfile broadcasts Honeywell properties, and the newest broadcast must turn on EAN-13
        // decoding.
        imager.setProfile(application)
        val claim = shadowOf(application).broadcastIntents.last()
        assertTrue(claim.getBundleExtra("com.honeywell.aidc.extra.EXTRA_PROPERTIES")!!.getBoolean("DEC_EAN13_ENABLED"))
    }

    private fun rfidCommand(command: String, seq: Int) {
        hht!!.send(Msg(0, 5002).seq(seq).text(command))
    }

    /**
     * Answers come back as type 5001 messages and are matched to the command by seq.
     */
    private fun rfid(command: String, seq: Int): String {
        rfidCommand(command, seq)
        waitFor("the answer to $command") { received(5001).any { it.seq == seq } }
        return received(5001).first { it.seq == seq }.text()
    }

    /**
     * Reads the newest DataWedge SET_CONFIG broadcast and takes PARAM_LIST from its second
     * PLUGIN_CONFIG entry, which holds the rfid settings checked here.
     */
    private fun rfidConfig(): Bundle = shadowOf(application).broadcastIntents
        .last { it.action == "com.symbol.datawedge.api.ACTION" }
        .getBundleExtra("com.symbol.datawedge.api.SET_CONFIG")!!
        .getParcelableArrayList<Bundle>("PLUGIN_CONFIG")!![1].getBundle("PARAM_LIST")!!

    @Test
    fun rfidCommandsAnswerAndSwitchTheReader() {
        ShadowBuild.setManufacturer("Zebra Technologies")
        device()
        connectedApp()

        // The answer repeats the command and adds ":OK", and inventory turns RFID input on in the
        // DataWedge config.
        assertEquals("1 inventory:OK", rfid("1 inventory", 11))
        assertEquals("true", rfidConfig().getString("rfid_input_enabled"))

        // The power is clamped: 40 becomes 30 and 3 becomes 5.
        rfidCommand("1 set config antenna * transmit_power 40", 12)
        waitFor("the highest power") { EQApplication.rfidScannerPower == 30 }
        rfidCommand("1 set config antenna * transmit_power 3", 13)
        waitFor("the lowest power") { EQApplication.rfidScannerPower == 5 }

        assertEquals("1 stop:OK", rfid("1 stop", 14))
        assertEquals("false", rfidConfig().getString("rfid_input_enabled"))
        // After stop, the config carries the last clamped power of 5 together with input turned
        // off.
        assertEquals("5", rfidConfig().getString("rfid_antenna_transmit_power"))

        assertEquals("list:OK 0 Platform 1 RFID", rfid("list", 15))
        // the power commands have no answer
        assertEquals(listOf(11, 14, 15), received(5001).map { it.seq })
    }

    @Test
    fun aPhotoReachesTheServerAsJpeg() {
        device()
        val activity = connectedApp()
        // The camera feature is marked present before the request, and the app then goes on to ask
        // for the camera permission.
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)

        hht!!.send(Msg(102, 5003))
        hht!!.send(Msg(0, HhtServer.COMMIT))
        waitFor("the permission question") { shadowOf(activity).lastRequestedPermission != null }
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        // The grant goes into the shadow, and the callback is called by hand with the granted
        // result.
        activity.onRequestPermissionsResult(RECORD_REQUEST_CODE, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))

        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // the camera app writes its picture where it was asked to
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The picture is written to the file path of the EXTRA_OUTPUT Uri the app passed, as a
        // camera app would.
        File(output.path!!).outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // receiveResult hands RESULT_OK back to the activity, and the app then reads the file and
        // sends it.
        shadowOf(activity).receiveResult(camera.intent, android.app.Activity.RESULT_OK, null)

        waitFor("the photo") { received(5004, 102).isNotEmpty() }
        val photo = received(5004, 102).single().data
        // FF D8 is the JPEG start-of-image marker, so the payload is a JPEG.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), photo.copyOf(2))
    }
}
