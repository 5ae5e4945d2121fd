/*
 * Builds one lookup map from each barcode decoder's honeywellCodeId to its instance, so a decoder
 * can be found by that ID. The companion object fills the map as a side effect of initializing its
 * named properties. Each property passes a new decoder through register, which stores it and hands
 * the same instance back, so a decoder is reachable both by property name and by ID. All of this
 * runs once, in declaration order, the first time the companion is accessed.
 */
package lt.zennenex.hhtview.scanner.honeywell

import lt.zennenex.hhtview.scanner.honeywell.decoders.BaseDecoder

/**
 * The class itself holds no state; the registry and every named decoder live in the companion
 * object.
 */
class HoneywellDecoders {
    companion object {
        /**
         * This must stay declared above every register call. Companion property initializers run
         * top to bottom, so moving it below them would leave it unset when register first writes
         * to it. Because mutableMapOf keeps insertion order, iterating the map follows the
         * registration order below.
         */
        val decoders = mutableMapOf<String, BaseDecoder>()

        /**
         * Returns its argument unchanged, so a property can be created and registered in one
         * expression.
         */
        fun register(decoder: BaseDecoder): BaseDecoder {
            // If two decoders report the same honeywellCodeId, the later one replaces the earlier
            // value. The key keeps its first position, and both named properties still hold their
            // own instances.
            decoders[decoder.honeywellCodeId] = decoder
            return decoder
        }

        //region 1D
        val CodabarDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.CodabarDecoder())
        /**
         * The map key is the ID each decoder reports about itself, not the property name. A
         * property name can therefore differ from how its entry is found in decoders.
         */
        val Code11Decoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.Code11Decoder())
        val Code128Decoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.Code128Decoder())
        val Code32Decoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.Code32Decoder())
        val Code39ASCIDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.Code39ASCIDecoder())
        val Code39RCIFDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.Code39RCIFDecoder())
        val Code93Decoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.Code93Decoder())
        val EAN13Decoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.EAN13Decoder())
        val EAN8Decoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.EAN8Decoder())
        val GS1DataBarDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.GS1DataBarDecoder())
        val GS1DataBarLimitedDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.GS1DataBarLimitedDecoder())
        val GS1DataBarExpandedDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.GS1DataBarExpandedDecoder())
        val GS1Decoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.GS1Decoder())
        val TwoOfFiveChinaPostDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.TwoOfFiveChinaPostDecoder())
        val TwoOfFiveInterleavedDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.TwoOfFiveInterleavedDecoder())
        val TwoOfFiveMatrixDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.TwoOfFiveMatrixDecoder())
        val TwoOfFiveNECDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.TwoOfFiveNECDecoder())
        val TwoOfFiveStraightDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.TwoOfFiveStraightDecoder())
        val MSIDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.MSIDecoder())
        val TelepenDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.TelepenDecoder())
        val UPCADecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.UPCADecoder())
        val UPCEDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.UPCEDecoder())
        //endregion

        //region 2D
        val AztecDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.AztecDecoder())
        /**
         * 2D decoders go into the same map as the 1D ones. The region markers only group the
         * source and play no part in lookup.
         */
        val HanXinCodeDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.HanXinCodeDecoder())
        val CodablockADecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.CodablockADecoder())
        val CodablockFDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.CodablockFDecoder())
        val Code49Decoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.Code49Decoder())
        val DataMatrixDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.DataMatrixDecoder())
        val MaxiCodeDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.MaxiCodeDecoder())
        val PDF417Decoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.PDF417Decoder())
        val MicroPDF417Decoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.MicroPDF417Decoder())
        val QRDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.QRDecoder())
        //endregion

        //region Postal
        val AustralianPostDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.AustralianPostDecoder())
        /**
         * Postal decoders are registered last. If one shares an ID with any earlier decoder, the
         * map returns the postal instance for that ID.
         */
        val BritishPostDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.BritishPostDecoder())
        val CanadianPostDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.CanadianPostDecoder())
        val InfoMailDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.InfoMailDecoder())
        val IntelligentMailBarCodeDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.IntelligentMailBarCodeDecoder())
        val JapanesePostDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.JapanesePostDecoder())
        val KIXPostDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.KIXPostDecoder())
        val KoreaPostDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.KoreaPostDecoder())
        val PlanetCodeDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.PlanetCodeDecoder())
        val Postal4iDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.Postal4iDecoder())
        val PostnetDecoder = this.register(lt.zennenex.hhtview.scanner.honeywell.decoders.PostnetDecoder())
        //endregion
    }
}
