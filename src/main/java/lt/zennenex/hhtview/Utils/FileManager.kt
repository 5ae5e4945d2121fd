/*
 * Resolves paths under the external storage root and wraps file reads, writes, directory creation
 * and filtered listing around java.io.File. Each path-taking method goes through getFile and
 * getFullPath, which put the path below root, so root must hold a value before they run.
 */
package lt.zennenex.hhtview.Utils

import android.net.Uri
import android.os.Environment
import java.io.File
import java.io.FileFilter

class FileManager {

    companion object {

        /**
         * Set once by init from the external storage directory, and read by getFullPath on every
         * call.
         */
        var root: String? = null

        init {
            root = Environment.getExternalStorageDirectory().getAbsolutePath()
        }

        fun ensureIsExist(path: String) {
            val dir = FileManager.getFile(path)
            if (!dir.exists()) {
                dir.mkdirs()
            }
        }

        fun getFile(path: String): File {
            return File(FileManager.getFullPath(path))
        }

        fun write(file: File, content: ByteArray) {
            file.writeBytes(content)
        }

        fun write(file: File, content: String) {
            file.writeText(content)
        }

        fun getContent(path: String): String {
            return FileManager.getContent(FileManager.getFile(path))
        }

        fun getContent(file: File): String {
            return file.readText()
        }

        private fun getFullPath(path: String): String? {
            // Appends root and path as two segments; getPath returns them decoded, so slashes
            // inside either value act as separators again.
            return Uri.Builder().appendPath(root).appendPath(path).build().getPath()
        }

        fun getFiles(path: String, fileFilter: FileFilter): Array<File> {
            val dir = FileManager.getFile(path)
            // A missing path or a plain file gives an empty array, not an error.
            if (!dir.exists() || !dir.isDirectory) {
                return emptyArray()
            }

            return dir.listFiles(fileFilter)
        }
    }
}
