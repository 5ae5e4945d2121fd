/*
 * Reads a public field of any object by name through Java reflection and casts its value to the
 * caller's requested type.
 */
package lt.zennenex.hhtview.Utils

import java.lang.reflect.Field

class ReflectionHelper {
    companion object {
        inline fun <reified T> getInstance(obj: Any, name: String): T? {
            val field = obj.javaClass.getField(name)

            field?.let {
                val value = it[obj]!!

                return value as T
            }

            return null
        }
    }
}
