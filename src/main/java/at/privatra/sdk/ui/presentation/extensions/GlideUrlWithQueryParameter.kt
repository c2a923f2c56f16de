package at.privatra.sdk.ui.presentation.extensions

import com.bumptech.glide.load.model.GlideUrl

/**
 * An image url whose query (e.g. a changing access token) is sent with the request but left out
 * of Glide's cache key, so the image is cached once under [baseUrl].
 */
class GlideUrlWithQueryParameter(private val baseUrl: String, query: String) :
    GlideUrl(if (query.isEmpty()) baseUrl else "$baseUrl?$query") {

    override fun getCacheKey(): String = baseUrl
}
