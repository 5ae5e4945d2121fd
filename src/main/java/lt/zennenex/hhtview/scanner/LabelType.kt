/*
 * Pairs a LabelKind with a length; the one-argument constructor sets the length to 0.
 */
package lt.zennenex.hhtview.scanner

import lt.zennenex.hhtview.enums.LabelKind

class LabelType(kind: LabelKind, length: Int) {
    var kind = LabelKind.NONE
    var length: Int = length

    constructor(kind: LabelKind) : this(kind, 0)
    init {
        this.kind = kind
    }
}
