/*
 * Supplies a fixed password to the Bouncy Castle PasswordFinder, returning the given array itself,
 * uncopied.
 */
package lt.zennenex.hhtview.Utils

import org.bouncycastle.openssl.PasswordFinder

class DefaultPasswordFinder(private val password: CharArray) : PasswordFinder {

    override fun getPassword(): CharArray {
        return password
    }
}
