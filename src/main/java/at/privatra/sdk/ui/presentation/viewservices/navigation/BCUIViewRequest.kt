/*
 * Forwards each model passed to raise to whoever currently subscribes to notifications; models
 * raised with no subscriber are lost.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

internal class BCUIViewRequest<TModel : Any> : BCUIIViewRequest<TModel> {
    private val subject: PublishSubject<TModel> = PublishSubject.create<TModel>()
    override val notifications: Observable<TModel>
        get() = subject

    fun raise(model: TModel) {
        subject.onNext(model)
    }
}
