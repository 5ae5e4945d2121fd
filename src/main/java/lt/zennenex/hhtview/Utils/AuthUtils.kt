package lt.zennenex.hhtview.Utils

import android.util.Base64

object AuthUtils {
    /**
     * HTTP Basic Authorization value: "Basic " and base64 of "user:password".
     */
    fun generateBasicAuthToken(user: String, password: String): String {
        // NO_WRAP keeps the value on one line; a line break inside a header value would split the
        // header.
        return "Basic " + Base64.encodeToString("$user:$password".toByteArray(), Base64.NO_WRAP)
    }
}
