/*
 * Maps a Nullable<CardHeaderModel> to a CardHeaderViewModel by handing its possibly absent value
 * straight to the constructor; INSTANCE is the shared mapper, built with arity 1 for its one
 * argument.
 */
package cardheader

import at.privatra.sdk.ui.business.models.CardHeaderModel
import at.privatra.sdk.ui.presentation.views.cardheader.CardHeaderViewModel
import at.privatra.sdk.ui.utils.rx.Nullable

import kotlin.jvm.internal.Lambda

class CardHeaderMapper(arity: Int) : Lambda<CardHeaderViewModel>(arity),
    (Nullable<CardHeaderModel>) -> CardHeaderViewModel {

  override fun invoke(nullable: Nullable<CardHeaderModel>): CardHeaderViewModel {
    return CardHeaderViewModel(nullable.value)
  }

  companion object {
    @JvmField
    val INSTANCE: CardHeaderMapper = CardHeaderMapper(1)
  }
}
