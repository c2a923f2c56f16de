/*
 * Supplies an object for the welcome fragment on demand. Kind 0 inflates a fresh welcome binding
 * from the fragment's layout inflater with no parent, and any other kind returns the view obtained
 * through FragmentHelper.
 */
package app.ui.clicks

import at.privatra.sdk.ui.databinding.BcuiFragmentWelcomeBinding
import at.privatra.sdk.ui.features.welcome.BCUiWelcomeFragmentImpl

import app.messages.FragmentHelper

internal class WelcomeBindingProvider : Function0<Any?> {
  private val kind: Int
  private val fragment: BCUiWelcomeFragmentImpl

  constructor(fragment: BCUiWelcomeFragmentImpl, kind: Int) {
    this.kind = kind
    this.fragment = fragment
  }

  override fun invoke(): Any? {
    return when (kind) {
      0 -> BcuiFragmentWelcomeBinding.inflate(fragment.layoutInflater, null, false)
      else -> FragmentHelper.getFragmentView(fragment)
    }
  }
}
