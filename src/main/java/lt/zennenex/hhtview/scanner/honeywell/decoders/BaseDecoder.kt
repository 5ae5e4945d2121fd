package lt.zennenex.hhtview.scanner.honeywell.decoders

/**
 * One Honeywell symbology: the Code ID character the scanner reports with a barcode, the
 * data-collection property that switches it on, and the label type reported to the app in the
 * DataWedge form ("LABEL-TYPE-...").
 */
abstract class BaseDecoder(val honeywellCodeId: String, val enableParam: String, val hhtCode: String)
