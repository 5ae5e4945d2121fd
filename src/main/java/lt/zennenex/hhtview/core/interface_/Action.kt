/*
 * Single-method interface, so a lambda can be passed and called as action(param).
 */
package lt.zennenex.hhtview.core.interface_

fun interface Action<T> {
    operator fun invoke(param: T)
}
