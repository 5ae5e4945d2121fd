package lt.zennenex.hhtview.Utils

import java.io.IOException
import java.io.InputStreamReader
import java.io.Reader
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.Key
import java.security.KeyPair
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import javax.crypto.Cipher
import lt.zennenex.hhtview.core.EQApplication
import org.bouncycastle.openssl.PEMReader
import org.bouncycastle.util.encoders.Base64

object PEM {

    private const val RSA_METHOD = "SHA512withRSAandMGF1"

    private const val RSA_CERT_NAME = "cert.pem"

    /**
     * Method, which verifies signature
     *
     * @param data
     * @param sign
     * @return boolean
     */
    fun verify(data: String, sign: String): Boolean {
        // Any failure while reading the key, decoding or verifying makes this return false rather
        // than throw.
        try {
            val cert = readPublicKey("CERT_PASSWORD_PLACEHOLDER")

            // Decode the signature bytes
            val encSignature: ByteArray
            val signatureBuffer = PEM.getBytes(sign)
            encSignature = PEM.decodeBytes(signatureBuffer)


            // Verify
            return PEM.verifySignature(cert, data.toByteArray(), encSignature)
        } catch (ex: Exception) {

        }

        return false
    }

    /**
     * Method, which decodes wrong encoded bytes
     *
     * @param bytes
     * @return byte []
     */
    private fun decodeBytes(bytes: Array<String>): ByteArray {
        val result = ByteArray(bytes.size)

        for (i in 0..bytes.size - 1) {
            // Going through Short lets values 128..255 wrap to signed bytes, so "200" becomes -56.
            // Non-numeric text, or a value outside the Short range, throws.
            result[i] = bytes[i].toShort().toByte()
        }

        return result
    }

    /**
     * Method, which fixes wrong base64 issue
     *
     * @param data
     * @return string[]
     */
    private fun getBytes(data: String): Array<String> {
        // The signature arrives as base64 of UTF-16LE text holding colon-separated decimal
        // numbers, one number per signature byte.
        val dataBytes = Base64.decode(data)

        val dataStr = String(dataBytes, StandardCharsets.UTF_16LE)

        return dataStr.split(":").toTypedArray()
    }

    /**
     * Verifies a signature from a hash and public key.
     *
     * @param rsaPublic     The public key object.
     * @param input         The input string who's hash signature you want to check.
     * @param encSignature  The signature as encrypted bytes.
     * @return Whether or not the signature is valid
     * @throws GeneralSecurityException
     */
    @Throws(GeneralSecurityException::class)
    fun verifySignature(rsaPublic: PublicKey, input: ByteArray, encSignature: ByteArray): Boolean {
        // The algorithm name must be supported by an installed security provider, or getInstance
        // throws.
        val sa = Signature.getInstance(PEM.RSA_METHOD)
        sa.initVerify(rsaPublic)
        sa.update(input)
        return sa.verify(encSignature)
    }

    /**
     * Decrypts an encrypted string
     *
     * @param decryptionKey (The RSA private key)
     * @param buffer        (The encrypted bytes)
     * @return The decrypted value, or null on failure
     */
    private fun decrypt(decryptionKey: Key, buffer: ByteArray): String? {
        try {
            val cipher = Cipher.getInstance(PEM.RSA_METHOD)
            cipher.init(Cipher.DECRYPT_MODE, decryptionKey)
            val cipherData = cipher.doFinal(buffer)
            return String(cipherData, StandardCharsets.UTF_16LE)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Reads RSA public key from pem input stream
     *
     * @param keyPassword
     * @return RSAPublicKey
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun readPublicKey(keyPassword: String): RSAPublicKey {
        var result: RSAPublicKey

        val inputStream = PEM.getCertReader()
        val finder = DefaultPasswordFinder(keyPassword.toCharArray())
        val reader = PEMReader(inputStream, finder)
        try {
            result = reader.readObject() as RSAPublicKey
        } catch (e: IOException) {
            throw e
        } finally {
            // Closing in finally releases the asset stream even when readObject fails or the cast
            // throws.
            reader.close() // NOTE: important!
            inputStream!!.close()
        }

        return result
    }

    /**
     * Reads RSA keypair from pem input stream
     *
     * @param keyPassword
     * @return KeyPair
     * @throws IOException
     */
    @Throws(IOException::class)
    private fun readKeyPair(keyPassword: String): KeyPair {
        var result: KeyPair

        val inputStream = PEM.getCertReader()
        val finder = DefaultPasswordFinder(keyPassword.toCharArray())
        val reader = PEMReader(inputStream, finder)
        try {
            result = reader.readObject() as KeyPair
        } catch (e: IOException) {
            throw e
        } finally {
            reader.close() // NOTE: important!
            inputStream!!.close()
        }

        return result
    }

    /**
     * Method, which gets cert from assets
     *
     * @return Reader
     */
    private fun getCertReader(): Reader? {
        var result: Reader? = null

        try {
            // The asset is reopened on every call. A missing asset is logged and gives null.
            val assetManager = EQApplication.instance.getAssets()
            result = InputStreamReader(assetManager.open(PEM.RSA_CERT_NAME))
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return result
    }
}
