package lt.zennenex.hhtview.Utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.support.v4.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import lt.zennenex.hhtview.FILE_PROVIDER
import lt.zennenex.hhtview.TEMP_PHOTO_NAME

class PhotoHelper {

    /**
     * Method, which returns temp directory path
     *
     * @return String
     */
    private fun getTempDirectoryPath(context: Context): String {
        val cache = context.externalCacheDir
        if (!cache.exists()) {
            cache.mkdirs()
        }
        return cache.absolutePath
    }

    /**
     * Method which returns output file
     *
     * @return Uri
     */
    fun getOutputPhotoFileUri(context: Context): Uri? {
        // The authority must match the FileProvider declared for the app. The fixed file name
        // means each capture overwrites the previous one.
        return FileProvider.getUriForFile(context, FILE_PROVIDER,
                File(getTempDirectoryPath(context), TEMP_PHOTO_NAME))
    }

    /**
     * Compress image to JPEG
     *
     * @param image photo bitmap
     * @return ByteArray
     */
    private fun compressPhoto(image: Bitmap): ByteArray {
        val baos = ByteArrayOutputStream()
        // Quality 100 is the JPEG maximum, trading size for fidelity.
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        baos.flush()
        baos.close()

        // ByteArrayOutputStream keeps its buffer after close, so reading it here is valid.
        return baos.toByteArray()
    }

    /**
     * Method, which reads photo from uri and returns it as JPEG bytes
     *
     * @param context context
     * @param uri photo uri
     * @return ByteArray
     */
    fun getPhoto(context: Context, uri: Uri?): ByteArray {
        //Change image to Droid format
        var result = ByteArray(0)

        try {

            // If decoding fails, the exception is caught and an empty array is returned, so
            // callers must check for zero length.
            val bmp = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }

            result = compressPhoto(bmp)
        } catch (ex: Exception) {
            Logger.log("Exception: decoding captured photo from camera")
        }

        return result
    }
}
