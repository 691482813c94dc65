/*
 * Channel variant that reports itself as bufferable and conflatable and keeps offering an element
 * until the base offer succeeds, the retry path resolves it, or the channel is closed.
 */
package app.channel

internal open class BufferedChannel<E>(
    onUndeliveredElement: ((E) -> Unit)?
) : AbstractChannel<E>(onUndeliveredElement) {
    final override val isBufferable: Boolean get() = true
    final override val isConflatable: Boolean get() = true

    override fun offerInternal(element: E): Any {
        while (true) {
            // Each pass reruns the base offer, so a retry result that is neither null nor Closed
            // starts a new pass, and the loop ends only by a return or the error.
            val result = super.offerInternal(element)
            when {
                result === OFFER_SUCCESS -> return OFFER_SUCCESS
                result === OFFER_FAILED -> {
                    // null counts as success, Closed ends the offer, anything else offers again
                    val takeResult = retryOffer(element)
                    when {
                        takeResult is Closed<*> -> return takeResult
                        takeResult === null -> return OFFER_SUCCESS
                    }
                }
                result is Closed<*> -> return result
                else -> error("Invalid offerInternal result $result")
            }
        }
    }
}
