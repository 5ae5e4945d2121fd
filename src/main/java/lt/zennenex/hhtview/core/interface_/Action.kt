package lt.zennenex.hhtview.core.interface_

/**
 * A single-method callback taking one value of type T and returning nothing.
 */
interface Action<T> {
    fun invoke(param: T)
}
