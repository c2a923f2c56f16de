/*
 * Interface is Serializable; its default interceptor ignores interceptorEnabled and immediately
 * completes with true.
 */
package at.privatra.sdk.ui.features.provider

import java.io.Serializable

interface BCUiCustomOnboardingProvider : Serializable {

    val customOnboardingUrlParam: String

    fun getCustomOnboardingInterceptor(interceptorEnabled: Boolean, completed : (Boolean) -> Unit) {
       completed.invoke(true)
    }
}
