package at.privatra.sdk.ui.presentation.viewservices.navigation

import io.reactivex.Observable

/**
 * The read side of a view request: the models raised by a view model.
 */
interface BCUIIViewRequest<TModel> {
    val notifications: Observable<TModel>
}
