/*
 * Scan result with an empty source, barcode and type, returned by StubScanner.
 */
package lt.zennenex.hhtview.scanner

class EmptyScanResult : IScanner.ScanResult {
    override val source: String
        get() = ""
    override val barcode: String
        get() = ""
    override val type: String
        get() = ""
}
