/*
 * Runs one of two repository actions by kind: kind 0 ignores its argument and clears the URL
 * scheme when clearUrlSchemeOnBackground is set, and kind 1 passes a BCTokenResultCallback to the
 * token manager's requestTutorial; both return Unit.
 */
package settings

import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.settings.SettingsRepositoryImpl
import kotlin.jvm.internal.Lambda

class ClearUrlSchemeHandler : Lambda<Any?>, (Any?) -> Any? {
    constructor(settingsRepositoryImpl: SettingsRepositoryImpl, i: Int) : super(1) {
        this.kind = i
        this.repository = settingsRepositoryImpl
    }

    @JvmField
    val kind: Int
    @JvmField
    val repository: SettingsRepositoryImpl

    override fun invoke(obj: Any?): Any? {
        if (this.kind == 0) {
            if (this.repository.clearUrlSchemeOnBackground) {
                // Because the flag is reset first, later calls do nothing until it is set again.
                this.repository.clearUrlSchemeOnBackground = false
                this.repository.clearUrlScheme()
            }
            return Unit
        } else {
            val callback = obj as BCTokenManager.BCTokenResultCallback
            this.repository.tokenManager.requestTutorial(callback)
            return Unit
        }
    }
}
