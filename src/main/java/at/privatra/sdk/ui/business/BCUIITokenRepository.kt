/*
 * Exposes the SDK registration and unlock checks, with a companion that creates one
 * BCUITokenRepository on first use.
 */
package at.privatra.sdk.ui.business

interface BCUIITokenRepository {
    fun isSdkRegistered(): Boolean
    fun isUnlocked(): Boolean

    companion object {
        private var repository: BCUIITokenRepository? = null

        fun getInstance(): BCUIITokenRepository {
            if (repository == null) {
                repository = BCUITokenRepository()
            }

            return repository!!
        }
    }
}
