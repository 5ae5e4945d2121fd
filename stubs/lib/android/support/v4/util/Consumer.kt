// Stand-in for the support library's Consumer.
package android.support.v4.util

fun interface Consumer<T> {
    fun accept(t: T)
}
