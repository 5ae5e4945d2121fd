package lt.zennenex.hhtview.communication

import android.support.v4.util.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import lt.zennenex.hhtview.communicationObjects.Message

object MessageManager {
    private val mutex = Mutex()
    // One batch at a time, in the order they were pushed
    private val scope = CoroutineScope(Job() + Dispatchers.Default.limitedParallelism(1))

    private var handler: Consumer<List<Message>>? = null

    fun setHandler(handler: Consumer<List<Message>>?) {
        this.handler = handler
    }

    fun push(messages: List<Message>) {
        // Copy before launching, the caller clears its buffer right after pushing
        val messagesCopy = messages.toList()
        scope.launch {
            acceptMessage(messagesCopy)
        }
    }

    /**
     * The mutex lets only one batch reach the handler at a time, although each push starts its own
     * coroutine.
     */
    private suspend fun acceptMessage(messages: List<Message>) =
        mutex.withLock {
            // When no handler is set, the batch is dropped without notice.
            this.handler?.accept(messages)
        }
}
