/*
 * Runs BCRestTemplate against a local MockWebServer whose two queued responses are served in
 * order, and checks where each request put its params.
 */
package at.privatra.sdk.core.network

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BCRestTemplateTest {

    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    @Test
    fun paramsGoInTheQueryOrTheJsonBodyAndAnErrorStatusComesBackAsResponse() {
        server.enqueue(MockResponse().setBody("ok"))
        server.enqueue(MockResponse().setResponseCode(404).setBody("{\"errors\":[]}"))
        val template = BCRestTemplate.Builder.create(BCRestTemplate.Environment.STAGING)
        // Points the root URL at the mock server with a /v1 prefix, so every request path starts
        // with /v1.
        template.setRootUrl(server.url("/v1").toString())

        val query = template.requestSyncUseUrlParams(BCRestRequest("/api/start_session", BCRestRequestMethod.POST,
            null, linkedMapOf<String, Any?>("device" to "a b", "n" to 7) as LinkedHashMap<String, Any>))
        val sent = server.takeRequest()
        assertEquals(200, query.responseCode)
        assertEquals("ok", query.responseBody)
        // Params are URL-encoded into the query in map order, so the space in "a b" becomes "+",
        // and no body is sent.
        assertEquals("/v1/api/start_session?device=a+b&n=7", sent.path)
        assertEquals(0L, sent.bodySize)

        // requestSync puts the params into a JSON body instead, and the relative path "wallet" is
        // joined to the root with a slash.
        val body = template.requestSync(BCRestRequest("wallet", BCRestRequestMethod.PUT,
            linkedMapOf("Authorization" to "Bearer jwt"), linkedMapOf<String, Any>("new_secret" to "s")))
        val put = server.takeRequest()
        // The 404 comes back as a response carrying its body, not as an exception.
        assertEquals(404, body.responseCode)
        assertEquals("{\"errors\":[]}", body.responseBody)
        assertEquals("PUT", put.method)
        assertEquals("/v1/wallet", put.path)
        assertEquals("Bearer jwt", put.getHeader("Authorization"))
        assertEquals("s", JSONObject(put.body.readUtf8()).getString("new_secret"))
    }
}
