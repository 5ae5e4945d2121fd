package lt.zennenex.hhtview.Utils

import android.annotation.TargetApi
import android.os.Build
import android.system.Os
import java.io.FileDescriptor
import java.net.Socket

class SocketHelper {
    companion object {
        /**
         * Linux TCP option numbers, passed to setsockopt because the Java Socket API exposes only
         * the on/off keep-alive flag.
         */
        private const val TCP_KEEPIDLE = 4
        private const val TCP_KEEPINTVL = 5
        private const val TCP_KEEPCNT = 6
        private const val SOL_TCP = 6

        /**
         * Keep-alive is always switched on; idle, interval and count are applied only when given.
         * Any failure is logged, never thrown.
         */
        fun setKeepAlive(socket: Socket, idleTimeout: Int? = null, interval: Int? = null, count: Int? = null) {
            try {
                socket.keepAlive = true

                setOptions(socket, idleTimeout, interval, count)
            } catch (e: Exception) {
                Logger.log(e.message)
                Logger.log(e.stackTraceToString())
            }
        }

        /**
         * Reaches private fields of Socket, SocketImpl and Libcore by reflection to obtain the raw
         * file descriptor; these fields can differ between platform builds.
         */
        @TargetApi(Build.VERSION_CODES.N)
        private fun setOptions(socket: Socket, idleTimeout: Int?, interval: Int?, count: Int?): Boolean {
            // Below is a crazy library hack to call more advanced keep alive options without the use of native libraries

            // Get the private socketImpl field from the socket
            val socketClass = Class.forName("java.net.Socket")
            val impl = socketClass.getDeclaredField("impl")
            impl.isAccessible = true
            val socketImpl = impl.get(socket)

            // Now extract the FileDescriptor for the socket from socketImpl
            val socketImplClass = Class.forName("java.net.SocketImpl")
            val fd = socketImplClass.getDeclaredField("fd")
            fd.isAccessible = true

            // Android uses libcore, a custom core library in android's object called Libcore that has a field named os
            val libcoreClass = Class.forName("libcore.io.Libcore")
            // This field is made accessible but not used further.
            val os = libcoreClass.getDeclaredField("os")
            os.isAccessible = true

            // Now write to the fd
            val fileDescriptor = fd[socketImpl] as FileDescriptor

            // Below API 26 the descriptor is fetched but no options are set, leaving only the
            // basic keep-alive flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (idleTimeout != null) {
                    Os.setsockoptInt(fileDescriptor, SOL_TCP, TCP_KEEPIDLE, idleTimeout)
                }

                if (interval != null) {
                    Os.setsockoptInt(fileDescriptor, SOL_TCP, TCP_KEEPINTVL, interval)
                }

                if (count != null) {
                    Os.setsockoptInt(fileDescriptor, SOL_TCP, TCP_KEEPCNT, count)
                }
            }

            // Always returns false whether or not options were applied; callers ignore it.
            return false
        }
    }
}
