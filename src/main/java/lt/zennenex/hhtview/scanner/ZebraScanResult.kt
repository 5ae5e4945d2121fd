/*
 * Holds a ScanResult whose properties return the constructor values; the Honeywell scanners build
 * it too.
 */
package lt.zennenex.hhtview.scanner

class ZebraScanResult(val sourceValue: String, val barcodeValue: String, val typeValue: String) :
    IScanner.ScanResult {
    override val source: String
        get() = sourceValue
    override val barcode: String
        get() = barcodeValue
    override val type: String
        get() = typeValue
}
