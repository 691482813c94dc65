package app.channel

/** offerInternal's answer when a waiting receiver took the element. */
internal val OFFER_SUCCESS = Any()

/** offerInternal's answer when no receiver was waiting. */
internal val OFFER_FAILED = Any()

/** The token a closed channel answers offers with. */
internal class Closed<E>

/**
 * Hands each element to the oldest waiting receiver, or keeps it for the next one when the
 * subclass is bufferable. Every member holds the channel's lock.
 */
internal abstract class AbstractChannel<E>(private val onUndeliveredElement: ((E) -> Unit)?) {
    abstract val isBufferable: Boolean
    abstract val isConflatable: Boolean

    private val buffer = ArrayDeque<E>()
    private val receivers = ArrayDeque<(E) -> Unit>()
    private var closed: Closed<E>? = null

    protected open fun offerInternal(element: E): Any = synchronized(this) {
        closed ?: receivers.removeFirstOrNull()?.let { it(element); OFFER_SUCCESS } ?: OFFER_FAILED
    }

    /** Closed, a receiver that came since the offer failed, or null once the element is buffered. */
    protected fun retryOffer(element: E): Any? = synchronized(this) {
        closed ?: receivers.firstOrNull() ?: if (isBufferable) { buffer.addLast(element); null } else OFFER_FAILED
    }

    /** False when the element was not taken; a closed channel hands it to onUndeliveredElement. */
    fun trySend(element: E): Boolean = synchronized(this) {
        val result = offerInternal(element)
        if (result is Closed<*>) onUndeliveredElement?.invoke(element)
        result === OFFER_SUCCESS
    }

    /** Calls onElement with the oldest buffered element now, or with the next one offered. */
    fun receive(onElement: (E) -> Unit) = synchronized(this) {
        if (buffer.isEmpty()) receivers.addLast(onElement) else onElement(buffer.removeFirst())
    }

    fun close() = synchronized(this) { closed = Closed() }
}
