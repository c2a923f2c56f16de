/*
 * Adapts one FlowCollector to three behaviours chosen by an integer mode, reinterpreting the three
 * untyped slots by casting them in emit. In mode 0 each incoming load state merges a payment into
 * the cached card model. In mode 1 the slots hold a shared flag, a downstream collector and a
 * predicate. In mode 2 they hold a context, its thread-context elements and a forwarding function.
 * Slot values must match the mode, or emit fails with ClassCastException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.card.continuation

import app.runnables.CardRepositoryAction
import at.privatra.sdk.ui.business.card.CardRepositoryImpl
import at.privatra.sdk.ui.business.models.CardModel
import at.privatra.sdk.ui.business.models.PaymentState
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.withContextUndispatched
import kotlinx.coroutines.internal.threadContextElements

/**
 * Collector shared by several flows; [mode] selects what [emit] does:
 * 0 merges the payment into the cached card model and publishes the models,
 * 1 drops values while the predicate returns true, then forwards everything,
 * any other value emits through the context held in [first] without dispatching.
 */
class PaymentCollector(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val mode: Int,
) : FlowCollector<Any?> {

    /**
     * The thread-context elements are computed once here and reused on every emit.
     */
    constructor(downstream: FlowCollector<Any?>, context: CoroutineContext) :
        this(context, threadContextElements(context), emitInto(downstream), 2)

    override suspend fun emit(value: Any?) {
        when (mode) {
            0 -> {
                // Any value that is not a CardLoadState fails this cast.
                value as CardLoadState
                val repository = first as CardRepositoryImpl
                val models = repository.cardModels.reference.get() as MutableMap<String, CardModel>?
                if (models != null) {
                    val cardId = second as String
                    val model = models[cardId]
                    if (model != null) {
                        // The map is read again, so the merged model goes into whichever map the
                        // reference holds now.
                        val currentModels = repository.cardModels.reference.get() as MutableMap<String, CardModel>?
                        if (currentModels != null) {
                            val context = repository.context
                            val onUpdate = CardRepositoryAction(repository, 1)
                            currentModels[cardId] = model.mergeWithPayment(context, third as PaymentState, onUpdate)
                        }
                    }
                }
                // Runs even when no map or no model for cardId was found.
                CardRepositoryImpl.`_access$updateCardModels`(repository)
            }
            1 -> {
                val matched = first as Ref.BooleanRef
                // The BooleanRef keeps the flag across emits; for predicate x < 3 on 1, 2, 5, 1
                // only 5 and 1 pass.
                if (matched.element) {
                    (second as FlowCollector<Any?>).emit(value)
                } else if (!(third as suspend (Any?) -> Boolean)(value)) {
                    matched.element = true
                    (second as FlowCollector<Any?>).emit(value)
                }
            }
            else -> withContextUndispatched(first as CoroutineContext, value, second as Any, third as suspend (Any?) -> Unit)
        }
    }
}

/** Suspend function that forwards a value to [downstream]. */
private fun emitInto(downstream: FlowCollector<Any?>): suspend (Any?) -> Unit = { downstream.emit(it) }
