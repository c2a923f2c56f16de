/*
 * Checks how responses become BCRestHttpRequestException, and how each task's handleError turns
 * that into the SDK exception passed to the app's callback.
 */
package at.privatra.sdk.token

import at.privatra.sdk.core.network.BCRestHttpRequestException
import at.privatra.sdk.core.network.BCRestResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenHttpErrorTest {

    private fun failure(response: BCRestResponse?): BCRestHttpRequestException {
        // Returns the exception that checkResponse throws, and fails the test if the response
        // passes.
        try {
            TokenHttpClient.checkResponse(response)
        } catch (e: BCRestHttpRequestException) {
            return e
        }
        fail("status ${response?.responseCode} passed")
        // fail throws before this line is reached, so the throw only gives the function a value of
        // the declared return type.
        throw IllegalStateException()
    }

    /**
     * Keeps the last error, and the casts below work because the callback's type argument is
     * erased at run time.
     */
    private class Outcome : BCTokenManager.BCTokenResultCallback<Any?> {
        var error: BCTokenException? = null
        override fun onResult(result: Any?) {}
        override fun onError(exception: BCTokenException) {
            error = exception
        }
    }

    @Test
    fun statusBecomesErrorCodeAndServerCodeBecomesMessage() {
        TokenHttpClient.checkResponse(BCRestResponse(200, "OK"))
        TokenHttpClient.checkResponse(BCRestResponse(201, "Created"))
        // errorCode is the HTTP status, and message is the code of the first entry under errors.
        val notFound = failure(BCRestResponse(404, "Not Found", """{"errors":[{"code":"card_not_found"}]}""", null))
        assertEquals(404, notFound.errorCode)
        assertEquals("card_not_found", notFound.message)
        // When the body is not JSON, the status text becomes the message.
        assertEquals("Bad Gateway", failure(BCRestResponse(502, "Bad Gateway", "<html/>", null)).message)
        // A null response yields errorCode -1.
        assertEquals(-1, failure(null).errorCode)
        // The query keeps map order behind a leading "?", with spaces encoded as "+".
        assertEquals("?card_id=7&callback_url=a+b", TokenHttpClient.buildQuery(linkedMapOf<String, Any>("card_id" to 7, "callback_url" to "a b")))
    }

    @Test
    fun failedRequestsReachTheAppAsSdkExceptions() {
        val core = TokenManagerCore()
        val missing = Outcome()
        // Each task maps its status and server code to its own exception, and javaClass is
        // compared exactly, so a subclass would fail.
        DeleteCardTask(core, "c1", missing as BCTokenManager.BCTokenResultCallback<Boolean>)
            .handleError(BCRestHttpRequestException(404, "card_not_found"))
        assertEquals(BCTokenNoCardException::class.java, missing.error!!.javaClass)

        val other = Outcome()
        CardFetchTask(core, "c1", other as BCTokenManager.BCTokenResultCallback<BCCard>)
            .handleError(BCRestHttpRequestException(500, "boom"))
        assertEquals(BCTokenInternalException::class.java, other.error!!.javaClass)

        val host = Outcome()
        RegisterClientTask(core, null, ByteArray(4), false, "host", null, host as BCTokenManager.BCTokenResultCallback<Boolean>)
            .handleError(BCRestHttpRequestException(422, "sdk_host_not_verified"))
        assertEquals(BCTokenHostNotVerifiedException::class.java, host.error!!.javaClass)
    }
}
