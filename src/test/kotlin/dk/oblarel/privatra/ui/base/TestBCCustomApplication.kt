package dk.oblarel.privatra.ui.base

import at.privatra.sdk.token.FakeAndroidKeyStore

/**
 * The Application as Robolectric runs it (it takes "Test" + the manifest's Application class when
 * there is one): a device has a key store before the app starts the token SDK; Robolectric has none.
 */
class TestBCCustomApplication : BCCustomApplication() {
    override fun onCreate() {
        FakeAndroidKeyStore.install()
        super.onCreate()
    }
}
