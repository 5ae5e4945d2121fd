/*
 * Plain mutable holder of fVirt, key and cmd; constructible only within this module.
 */
package lt.zennenex.hhtview.Utils

class Accelerator internal constructor(var fVirt: Byte, var key: Int, var cmd: Int) {

}
