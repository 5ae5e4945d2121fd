/*
 * Installs a process-wide default socket factory for HttpsURLConnection. Its TLS context checks
 * client and server certificate chains through the platform's default X509 trust manager.
 * trustPlatformCertificates builds the trust manager array only once and reuses it on later calls,
 * but it creates a fresh SSLContext each time. The nested trust manager forwards every check to a
 * lazily created delegate that all its instances share.
 */
package lt.zennenex.hhtview.Utils

import android.util.Log
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Makes https connections validate certificates against the platform's trusted authorities.
 */
object SSLConnectionVerifier {
    private var trustManagers: Array<TrustManager>? = null

    fun trustPlatformCertificates() {
        if (trustManagers == null) {
            trustManagers = arrayOf<TrustManager>(_FakeX509TrustManager())
        }

        try {
            val sc = SSLContext.getInstance("TLS")
            sc.init(null, this.trustManagers, SecureRandom())
            // Only HttpsURLConnection instances created after this call are affected. If either
            // caught exception occurs, it is logged and the previous default factory stays in
            // place.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.socketFactory)
        } catch (e: NoSuchAlgorithmException) {
            Log.e("trustPlatformCertificates", e.toString())
        } catch (e: KeyManagementException) {
            Log.e("trustPlatformCertificates", e.toString())
        }
    }

    class _FakeX509TrustManager : X509TrustManager {
        companion object {
            private val delegate: X509TrustManager by lazy {
                val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                // A null KeyStore makes the factory fall back to the platform's system trust
                // store.
                factory.init(null as KeyStore?)
                // first() throws if the factory offers no X509TrustManager.
                factory.trustManagers.filterIsInstance<X509TrustManager>().first()
            }
        }

        @Throws(CertificateException::class)
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            delegate.checkClientTrusted(chain, authType)
        }

        @Throws(CertificateException::class)
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            delegate.checkServerTrusted(chain, authType)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return delegate.acceptedIssuers
        }
    }
}
