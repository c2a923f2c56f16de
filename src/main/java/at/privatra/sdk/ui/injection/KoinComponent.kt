/*
 * Components built on this interface resolve dependencies from the SDK's own KoinContext container
 * instead of the global one.
 */
package at.privatra.sdk.ui.injection

import org.koin.core.Koin

interface KoinComponent : org.koin.core.component.KoinComponent {

    /**
     * The first lookup builds the lazy container and creates its eager instances.
     */
    override fun getKoin(): Koin = KoinContext.getKoin()
}
